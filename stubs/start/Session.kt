// The app on the device, as the start runs it and as the tests drive it (inside a Robolectric test): the
// stand-in servers up and the app pointed at them, MainActivity through its real lifecycle, frames on the
// main looper at 90 Hz, and the user's actions, one a line (see Start.kt). Records reach `records()` through
// OtlpLogger's real shipping to the collector.
package start

import android.app.AlertDialog
import android.app.Application
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import app.ellelin.xr.BuildConfig
import app.ellelin.xr.MainActivity
import app.ellelin.xr.OtlpLogger
import com.meta.spatial.core.Entity
import com.meta.spatial.core.Query
import com.meta.spatial.core.Vector3
import com.meta.spatial.runtime.PanelSceneObject
import com.meta.spatial.toolkit.Panel
import com.meta.spatial.toolkit.SceneObjectSystem
import device.Device
import engine.Engine
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowChoreographer
import servers.DownloadHost
import servers.OtlpCollector
import servers.UpdateServer

/**
 * [update]: the version the update server offers, by default the app's own, so none is offered.
 * [realTime]: frames run no faster than real time, so the telemetry thread keeps pace (the start).
 */
class Session(update: String = BuildConfig.VERSION_NAME, private val realTime: Boolean = false) : AutoCloseable {
    private val collector = OtlpCollector()
    private val updates = UpdateServer(update, "not a real APK".toByteArray())
    private val app: Application = RuntimeEnvironment.getApplication()
    private val looper = shadowOf(Looper.getMainLooper())
    private val frame = Duration.ofMillis(FRAME_MS)
    private var realStart = 0L
    private var framesRun = 0L
    private var controller: ActivityController<MainActivity>? = null

    val activity: MainActivity get() = controller!!.get()

    /** Points the app at the servers and starts MainActivity; what was logged before goes to the collector too. */
    fun launch(): Session {
        System.setProperty(ENDPOINT, collector.url)
        System.setProperty(UPDATE_URL, updates.versionUrl)
        Engine.reset()
        Device.reset()
        // Frames run only as the clock advances, one for each frame's worth.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(frame)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        realStart = System.nanoTime()
        return this
    }

    /** Plays [script], one action a line, up to its end or a `quit`. */
    fun play(script: String): Session {
        for (line in script.lines()) if (!act(line)) break
        return this
    }

    /** Plays one action (`#` starts a comment); false after `quit`. A bad action throws IllegalArgumentException. */
    fun act(raw: String): Boolean {
        val line = raw.substringBefore('#').trim()
        if (line.isEmpty()) return true
        if (line == "quit") {
            quit()
            return false
        }
        val words = line.split(Regex("\\s+"))
        fun arg(i: Int): String = words.getOrNull(i) ?: throw IllegalArgumentException("missing argument ${i}")
        fun number(i: Int): Float = arg(i).toFloatOrNull() ?: throw IllegalArgumentException("not a number: ${arg(i)}")
        when (words[0]) {
            "wait" -> {
                advance(number(1).toLong())
                return true
            }
            "look" -> Device.look(number(1), number(2))
            "press", "release" ->
                Device.button(
                    Device.buttonBits[arg(1).uppercase()] ?: throw IllegalArgumentException("no button ${arg(1)}"),
                    words[0] == "press",
                )
            "trigger" -> Device.trigger(hand(arg(1)), down(arg(2)))
            "grip" -> Device.grip(hand(arg(1)), down(arg(2)))
            "aim" ->
                Device.aim(
                    hand(arg(1)),
                    when (arg(2)) {
                        "rest" -> null
                        "floor" -> Vector3(number(3), 0f, number(4))
                        else -> panelPoint(arg(2), number(3), number(4))
                    },
                )
            "hands" -> Device.hands(on(arg(1)))
            "fist" -> Device.fist(hand(arg(1)), on(arg(2)))
            "gesture" ->
                Device.gesture(
                    hand(arg(1)),
                    Device.gestureBit(hand(arg(1)), arg(2)) ?: throw IllegalArgumentException("no gesture ${arg(2)}"),
                )
            "dialog" -> clickDialog(words.drop(1).joinToString(" "))
            else -> throw IllegalArgumentException("unknown action")
        }
        // The device reports the change on the next frame.
        advance(FRAME_MS)
        return true
    }

    /** Leaves the app: the activity finishes and is destroyed. */
    fun quit() {
        val controller = controller ?: return
        this.controller = null
        controller.get().finish()
        controller.pause().stop().destroy()
        looper.idle()
    }

    /** What the collector received, once what the app logged so far is shipped. */
    fun records(): List<OtlpCollector.Record> {
        OtlpLogger.flushBlocking(5_000)
        return collector.records.toList()
    }

    /** Quits if still running, ships what is left and stops the servers (the settings stay on them: nothing leaves the host). */
    override fun close() {
        quit()
        OtlpLogger.flushBlocking(5_000)
        collector.close()
        updates.close()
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

    private fun on(word: String): Boolean =
        when (word) {
            "on" -> true
            "off" -> false
            else -> throw IllegalArgumentException("not on or off: $word")
        }

    /** The panel labelled [label] (its registration id is R.id.panel_<label>), the last created. */
    fun panel(label: String): Entity {
        val idName = "panel_" + label.lowercase().replace('-', '_')
        val registrationId =
            runCatching { Class.forName("app.ellelin.xr.R\$id").getField(idName).getInt(null) }.getOrNull()
                ?: throw IllegalArgumentException("no panel registration $idName")
        return Query.where { has(Panel.id) }.eval()
            .filter { it.getComponent<Panel>().panelRegistrationId == registrationId }
            .maxByOrNull { it.id } ?: throw IllegalArgumentException("no panel $label in the scene")
    }

    /** The view tree of the panel labelled [label]. */
    fun view(label: String): View {
        val system = activity.systemManager.findSystem(SceneObjectSystem::class) as SceneObjectSystem
        val sceneObject = system.getSceneObject(panel(label))?.getNow(null) as PanelSceneObject?
        return sceneObject?.rootView ?: throw IllegalArgumentException("panel $label has no view yet")
    }

    /**
     * The world point at texture coordinate (u, v) of the panel labelled [label], as the renderer
     * holds the panel: its scene object's pose and scale and its quad's bounds; (0, 0) is the top left.
     */
    private fun panelPoint(label: String, u: Float, v: Float): Vector3 {
        val entity = panel(label)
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

    /** Runs the frames of [ms] milliseconds, doing the host's part between them. */
    fun advance(ms: Long) {
        repeat(((ms + FRAME_MS - 1) / FRAME_MS).toInt()) {
            looper.idleFor(frame)
            framesRun++
            if (framesRun % HOST_EVERY_FRAMES == 0L) host()
            val ahead = realStart + framesRun * FRAME_MS * 1_000_000 - System.nanoTime()
            if (realTime && ahead > 0) Thread.sleep(ahead / 1_000_000, (ahead % 1_000_000).toInt())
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

    private companion object {
        /** 90 Hz, as the engine stand-in's display. */
        const val FRAME_MS = 11L
        const val HOST_EVERY_FRAMES = 9L
        const val ENDPOINT = "ellelin.otlp.endpoint"
        const val UPDATE_URL = "ellelin.update.url"
    }
}
