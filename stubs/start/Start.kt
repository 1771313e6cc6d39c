// The start: builds nothing itself (Maven does), it runs the app under Robolectric as the device
// would. main() runs StartRun, which plays through a Session (Session.kt: the stand-in servers up and
// the app pointed at them, MainActivity through its real lifecycle, frames on the main looper) the
// user's actions, one a line, from a file or standard input:
//   wait MS | look YAW PITCH | press BUTTON | release BUTTON | aim HAND LABEL U V | aim HAND rest
//   aim HAND floor X Z | trigger HAND down|up | grip HAND down|up | dialog BUTTON-TEXT
//   hands on|off | fist HAND on|off | gesture HAND GESTURE | quit
// Every record printed is one the app sent to the collector; the start's own lines begin "start:".
package start

import app.ellelin.xr.BuildConfig
import engine.Engine
import java.io.File
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The script: a file named by the system property `start.script`, or standard input. */
private const val SCRIPT = "start.script"

/** The version the update server offers (`-Dstart.update=VERSION`); by default the app's own, so none is offered. */
private const val UPDATE = "start.update"

fun main(args: Array<String>) {
    System.setProperty("robolectric.usePreinstrumentedJars", "false")
    args.firstOrNull()?.let { System.setProperty(SCRIPT, it) }
    val result = JUnitCore().run(StartRun::class.java)
    for (failure in result.failures) {
        println("start: the run failed: ${failure.trace}")
    }
    System.out.flush()
    System.exit(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class StartRun {
    @Test
    fun run() {
        val session = Session(System.getProperty(UPDATE, BuildConfig.VERSION_NAME), realTime = true).launch()
        val reader = System.getProperty(SCRIPT)?.let { File(it).bufferedReader() } ?: System.`in`.bufferedReader()
        try {
            for (line in reader.lineSequence()) {
                try {
                    if (!session.act(line)) break
                } catch (e: IllegalArgumentException) {
                    println("start: ${e.message} in \"${line.trim()}\"")
                }
            }
        } catch (e: Throwable) {
            crash(e)
            return
        }
        session.quit()
        // The process lives on after the activity: the telemetry thread ships what is left.
        Thread.sleep(2 * FLUSH_WAIT_MS)
        println("start: quit; engine app handle ${Engine.appHandle}, scene objects left ${Engine.sceneObjects.size}")
        session.close()
    }

    /** What the runtime does with an exception on the main thread: the app's handler, then the process ends. */
    private fun crash(e: Throwable) {
        Thread.getDefaultUncaughtExceptionHandler()?.uncaughtException(Thread.currentThread(), e)
        Thread.sleep(FLUSH_WAIT_MS)
        println("start: the app crashed: $e")
        throw e
    }

    private companion object {
        const val FLUSH_WAIT_MS = 1_200L
    }
}
