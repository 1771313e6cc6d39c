/*
 * Checks OtlpLogger end to end against a local OtlpCollector. Records are queued, shipped as OTLP
 * JSON to the endpoint named by a system property, and read back from the collector. Before each
 * test, the endpoint is pointed at the collector, and anything earlier tests left queued is
 * flushed and then discarded. onLoggerThread uses reflection to reach the logger's private
 * executor and blocks on a task there, so the logging calls inside it are queued with no flush in
 * between.
 */
package app.ellelin.xr

import android.app.Application
import java.net.ServerSocket
import java.util.concurrent.ExecutorService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import servers.OtlpCollector

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TelemetryTest {
    private val collector = OtlpCollector()

    /** Runs [block] on the logger's own thread, so that no periodic flush runs in between. */
    private fun onLoggerThread(block: () -> Unit) {
        // The future's get() blocks the test until the block has run, and it rethrows any failure
        // from inside it.
        val executor = OtlpLogger::class.java.getDeclaredField("executor").apply { isAccessible = true }
        (executor.get(OtlpLogger) as ExecutorService).submit(block).get()
    }

    @Before
    fun shipLeftovers() {
        System.setProperty(ENDPOINT, collector.url)
        OtlpLogger.flushBlocking(5_000)
        // Leftovers are cleared only after the flush has delivered them, so index 0 of
        // collector.records belongs to the current test.
        collector.records.clear()
    }

    @After
    fun stop() {
        System.clearProperty(ENDPOINT)
        collector.close()
    }

    @Test
    fun recordsArriveAtTheCollectorAsOtlpJson() {
        OtlpLogger.forTag("Panels").warn("hello", mapOf("panel" to "MX"))
        OtlpLogger.error("boom", IllegalStateException("bad"))
        OtlpLogger.flushBlocking(5_000)

        // Destructuring takes the first two records in arrival order.
        val (warn, error) = collector.records
        // The tag given to forTag arrives as the component attribute, merged with the caller's own
        // attributes.
        assertEquals(listOf("WARN", "hello", mapOf("panel" to "MX", "component" to "Panels")),
            listOf(warn.severity, warn.body, warn.attributes))
        assertEquals("ERROR", error.severity)
        // The body is the message, ": ", the exception message, a newline and then the stack
        // trace.
        assertTrue(error.body.startsWith("boom: bad\njava.lang.IllegalStateException: bad"))
        // exception.type carries the simple class name, and no other attributes are added.
        assertEquals(mapOf("exception.type" to "IllegalStateException"), error.attributes)
        assertTrue(warn.time < error.time)
        assertEquals("ellelin-xr", collector.resource["service.name"])
        assertEquals("2026.11.08.2205", collector.resource["service.version"])
    }

    @Test
    fun debugIsDroppedOnceTheQueueIsHalfFull() {
        onLoggerThread {
            OtlpLogger.debug("kept")
            // 1 debug plus 249 info gives 250 queued. The next debug is dropped while the warn is
            // still taken, for 251 records in total.
            repeat(249) { OtlpLogger.info("info $it") }
            OtlpLogger.debug("dropped")
            OtlpLogger.warn("still kept")
        }
        OtlpLogger.flushBlocking(5_000)

        val bodies = collector.records.map { it.body }
        assertEquals(251, bodies.size)
        // Index 250 is the last record, so the warn lands directly after info 248 with nothing
        // between.
        assertEquals(listOf("kept", "info 0", "still kept"), listOf(bodies[0], bodies[1], bodies[250]))
    }

    @Test
    fun aFailedSendIsLoggedAndTheRestStaysQueued() {
        // Binding port 0 and closing the socket at once leaves a local port with no listener, so
        // the send fails.
        val deadPort = ServerSocket(0).use { it.localPort }
        val flush = OtlpLogger::class.java.getDeclaredMethod("flush").apply { isAccessible = true }
        onLoggerThread {
            System.setProperty(ENDPOINT, "http://127.0.0.1:$deadPort/v1/logs")
            repeat(60) { OtlpLogger.info("record $it") }
            // With 60 queued, one flush sends a batch of 50, which fails. Only records 50 to 59
            // reach the collector later, so the failed batch is not resent and the other 10 stay
            // queued.
            flush.invoke(OtlpLogger)
            // The endpoint is restored inside the block, before the blocking flush below runs.
            System.setProperty(ENDPOINT, collector.url)
        }
        assertTrue(ShadowLog.getLogsForTag("OtlpLogger").any { it.msg.startsWith("Failed to ship 50 log records") })

        OtlpLogger.flushBlocking(5_000)
        assertEquals((50 until 60).map { "record $it" }, collector.records.map { it.body })
    }

    private companion object {
        const val ENDPOINT = "ellelin.otlp.endpoint"
    }
}
