// The start: builds nothing itself (Maven does), it runs the app under Robolectric as the device
// would. main() brings up the stand-in servers (OTLP collector, update server), points the app at
// them and runs StartRun; StartRun starts MainActivity through its real lifecycle, advances frames on
// the main looper and plays the user's actions, one a line, from a file or standard input:
//   wait MS | look YAW PITCH | press BUTTON | release BUTTON | aim HAND LABEL U V | aim HAND rest
//   trigger HAND down|up | grip HAND down|up | dialog BUTTON-TEXT | quit
// Every record printed is one the app sent to the collector; the start's own lines begin "start:".
package start

import android.app.AlertDialog
import android.app.Application
import android.content.DialogInterface
import android.os.Looper
import app.ellelin.xr.BuildConfig
import app.ellelin.xr.MainActivity
import com.meta.spatial.core.Query
import com.meta.spatial.core.Vector3
import com.meta.spatial.toolkit.Panel
import device.Device
import engine.Engine
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowChoreographer
import servers.DownloadHost
import servers.OtlpCollector
import servers.UpdateServer

/** The script: a file named by the system property `start.script`, or standard input. */
private const val SCRIPT = "start.script"

/** The version the update server offers (`-Dstart.update=VERSION`); by default the app's own, so none is offered. */
private const val UPDATE = "start.update"

fun main(args: Array<String>) {
    System.setProperty("robolectric.usePreinstrumentedJars", "false")
    args.firstOrNull()?.let { System.setProperty(SCRIPT, it) }
    val collector = OtlpCollector()
    val updates = UpdateServer(System.getProperty(UPDATE, BuildConfig.VERSION_NAME), "not a real APK".toByteArray())
    System.setProperty("ellelin.otlp.endpoint", collector.url)
    System.setProperty("ellelin.update.url", updates.versionUrl)
    val result = JUnitCore().run(StartRun::class.java)
    for (failure in result.failures) {
        println("start: the run failed: ${failure.trace}")
    }
    collector.close()
    updates.close()
    System.out.flush()
    System.exit(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class StartRun {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val looper = shadowOf(Looper.getMainLooper())
    private val frame = Duration.ofMillis(FRAME_MS)
    /** Real time is kept in step with the main looper's clock, so the app's timers and its telemetry thread agree. */
    private var realStart = 0L
    private var framesRun = 0L

    @Test
    fun run() {
        Engine.reset()
        Device.reset()
        // Frames run only as the clock advances, one for each frame's worth.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(frame)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        realStart = System.nanoTime()
        val reader = System.getProperty(SCRIPT)?.let { File(it).bufferedReader() } ?: System.`in`.bufferedReader()
        try {
            for (raw in reader.lineSequence()) {
                val line = raw.substringBefore('#').trim()
                if (line.isEmpty()) continue
                if (line == "quit") break
                try {
                    act(line.split(Regex("\\s+")))
                } catch (e: IllegalArgumentException) {
                    println("start: ${e.message} in \"$line\"")
                }
            }
        } catch (e: Throwable) {
            crash(e)
            return
        }
        controller.get().finish()
        controller.pause().stop().destroy()
        looper.idle()
        // The process lives on after the activity: the telemetry thread ships what is left.
        Thread.sleep(2 * FLUSH_WAIT_MS)
        println("start: quit; engine app handle ${Engine.appHandle}, scene objects left ${Engine.sceneObjects.size}")
    }

    private fun act(words: List<String>) {
        fun arg(i: Int): String = words.getOrNull(i) ?: throw IllegalArgumentException("missing argument ${i}")
        fun number(i: Int): Float = arg(i).toFloatOrNull() ?: throw IllegalArgumentException("not a number: ${arg(i)}")
        when (words[0]) {
            "wait" -> return advance(number(1).toLong())
            "look" -> Device.look(number(1), number(2))
            "press", "release" ->
                Device.button(
                    Device.buttonBits[arg(1).uppercase()] ?: throw IllegalArgumentException("no button ${arg(1)}"),
                    words[0] == "press",
                )
            "trigger" -> Device.trigger(hand(arg(1)), down(arg(2)))
            "grip" -> Device.grip(hand(arg(1)), down(arg(2)))
            "aim" -> Device.aim(hand(arg(1)), if (arg(2) == "rest") null else panelPoint(arg(2), number(3), number(4)))
            "dialog" -> clickDialog(words.drop(1).joinToString(" "))
            else -> throw IllegalArgumentException("unknown action")
        }
        // The device reports the change on the next frame.
        advance(FRAME_MS)
    }

    private fun hand(word: String): Device.Hand =
        when (word.lowercase()) {
            "left", "l" -> Device.Hand.LEFT
            "right", "r" -> Device.Hand.RIGHT
            else -> throw IllegalArgumentException("no hand $word")
        }

    private fun down(word: String): Boolean =
        when (word) {
            "down" -> true
            "up" -> false
            else -> throw IllegalArgumentException("not down or up: $word")
        }

    /**
     * The world point at texture coordinate (u, v) of the panel labelled [label] (its registration
     * id is R.id.panel_<label>, e.g. MX-QUAD-GRABDEF or VERSION), as the renderer holds the panel:
     * its scene object's pose and scale and its quad's bounds; (0, 0) is the top left.
     */
    private fun panelPoint(label: String, u: Float, v: Float): Vector3 {
        val idName = "panel_" + label.lowercase().replace('-', '_')
        val registrationId =
            runCatching { Class.forName("app.ellelin.xr.R\$id").getField(idName).getInt(null) }.getOrNull()
                ?: throw IllegalArgumentException("no panel registration $idName")
        val entity =
            Query.where { has(Panel.id) }.eval()
                .filter { it.getComponent<Panel>().panelRegistrationId == registrationId }
                .maxByOrNull { it.id } ?: throw IllegalArgumentException("no panel $label in the scene")
        val record = Engine.sceneObjects.values.firstOrNull { it.entityId == entity.id && it.mesh in Engine.meshes }
            ?: throw IllegalArgumentException("panel $label has no quad yet")
        val mesh = Engine.meshes.getValue(record.mesh)
        val local = Vector3(
            (mesh.min.x + (mesh.max.x - mesh.min.x) * u) * record.scale.x,
            (mesh.max.y - (mesh.max.y - mesh.min.y) * v) * record.scale.y,
            0f,
        )
        return record.position + record.rotation * local
    }

    private fun clickDialog(text: String) {
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?
        val button = listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL)
            .mapNotNull { dialog?.getButton(it) }
            .firstOrNull { dialog!!.isShowing && it.text.toString().equals(text, ignoreCase = true) }
            ?: throw IllegalArgumentException("no dialog button \"$text\" showing")
        button.performClick()
    }

    /** Runs the frames of [ms] milliseconds, no faster than real time, doing the host's part between them. */
    private fun advance(ms: Long) {
        repeat(((ms + FRAME_MS - 1) / FRAME_MS).toInt()) {
            looper.idleFor(frame)
            framesRun++
            if (framesRun % HOST_EVERY_FRAMES == 0L) host()
            val ahead = realStart + framesRun * FRAME_MS * 1_000_000 - System.nanoTime()
            if (ahead > 0) Thread.sleep(ahead / 1_000_000, (ahead % 1_000_000).toInt())
        }
    }

    /** The device's services: downloads finish, and an activity another app would show is named. */
    private fun host() {
        if (DownloadHost.completeAll(app) > 0) looper.idle()
        while (true) {
            val intent = shadowOf(app).nextStartedActivity ?: break
            println("start: the system opens $intent (type ${intent.type})")
        }
    }

    /** What the runtime does with an exception on the main thread: the app's handler, then the process ends. */
    private fun crash(e: Throwable) {
        Thread.getDefaultUncaughtExceptionHandler()?.uncaughtException(Thread.currentThread(), e)
        Thread.sleep(FLUSH_WAIT_MS)
        println("start: the app crashed: $e")
        throw e
    }

    private companion object {
        /** 90 Hz, as the engine stand-in's display. */
        const val FRAME_MS = 11L
        const val HOST_EVERY_FRAMES = 9L
        const val FLUSH_WAIT_MS = 1_200L
    }
}
