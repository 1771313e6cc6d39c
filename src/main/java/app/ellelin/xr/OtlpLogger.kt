/*
 * Buffers log records in a bounded in-memory queue and posts them as OTLP JSON over HTTP from one
 * daemon thread. The severity methods stamp each record with a strictly increasing timestamp and
 * offer it to the queue. init must run to start the once-per-second flush; without it, records
 * leave only through flushNow or flushBlocking. Each flush drains batches of up to 50 records,
 * wraps each batch with fixed resource attributes, and posts it. The executor has a single thread,
 * so flushes never overlap.
 */
package app.ellelin.xr

import android.os.Build
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

object OtlpLogger {

    private const val TAG = "OtlpLogger"
    /**
     * A getter, so the system property is read on every access, and a change takes effect at the
     * next send.
     */
    private val ENDPOINT: String get() = System.getProperty("ellelin.otlp.endpoint", "https://otel.telemetry.example/v1/logs")
    private const val BATCH_SIZE = 50
    private const val MAX_QUEUE = 500
    private const val MAX_BATCHES_PER_FLUSH = 20
    /**
     * Works out to 250, half of the queue capacity.
     */
    private const val DEBUG_DROP_THRESHOLD = MAX_QUEUE / 2
    private const val FLUSH_INTERVAL_MS = 1_000L
    private const val SEVERITY_DEBUG = 5
    private const val SEVERITY_INFO = 9
    private const val SEVERITY_WARN = 13
    private const val SEVERITY_ERROR = 17
    private const val SERVICE_NAME = "ellelin-xr"

    data class LogRecord(
        val timestampNanos: Long,
        val severityNumber: Int,
        val severityText: String,
        val body: String,
        val attributes: Map<String, String> = emptyMap(),
    )

    /**
     * Capacity is 500. Once the queue is full, offer in register returns false and the new record
     * is silently discarded.
     */
    private val queue = LinkedBlockingQueue<LogRecord>(MAX_QUEUE)
    private val lastTimestampNanos = AtomicLong(0L)

    /**
     * Returns a strictly-increasing nanosecond timestamp, so records enqueued
     * within the same millisecond keep their order. The CAS loop keeps it
     * monotonic across concurrent callers.
     */
    internal fun nextTimestampNanos(): Long {
        /**
         * Only millisecond precision is available, scaled to nanoseconds. Two calls in the same
         * millisecond at 1000 ms yield 1_000_000_000 and then 1_000_000_001.
         */
        val nowNanos = System.currentTimeMillis() * 1_000_000L
        while (true) {
            val prev = lastTimestampNanos.get()
            val next = if (nowNanos > prev) nowNanos else prev + 1L
            // The CAS fails if another thread advanced the value after the get, and the loop then
            // retries with the fresh value.
            if (lastTimestampNanos.compareAndSet(prev, next)) return next
        }
    }
    /**
     * The daemon thread does not keep the process alive, so records still queued at exit are lost
     * unless flushBlocking ran first.
     */
    private val executor: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor { runnable ->
            Thread(runnable, "otlp-logger").apply { isDaemon = true }
        }

    /**
     * Computed once, on the first payload build, and reused for every later batch.
     */
    private val resourceAttributes: Map<String, String> by lazy {
        mapOf(
            "service.name" to SERVICE_NAME,
            "service.version" to BuildConfig.VERSION_NAME,
            "deployment.environment" to "production",
            "os.type" to "android",
            "os.version" to Build.VERSION.RELEASE,
            "device.model.name" to Build.MODEL,
            "device.manufacturer" to Build.MANUFACTURER
        )
    }

    fun init() {
        // With a fixed delay, each run starts 1000 ms after the previous one finishes, so a slow
        // send pushes back the next flush.
        executor.scheduleWithFixedDelay(
            { flush() },
            FLUSH_INTERVAL_MS,
            FLUSH_INTERVAL_MS,
            TimeUnit.MILLISECONDS
        )
        Log.i(TAG, "OtlpLogger initialized, endpoint=$ENDPOINT")
    }

    fun debug(message: String, attrs: Map<String, String> = emptyMap()) {
        register(SEVERITY_DEBUG, "DEBUG", message, attrs)
    }

    fun info(message: String, attrs: Map<String, String> = emptyMap()) {
        register(SEVERITY_INFO, "INFO", message, attrs)
    }

    fun warn(message: String, attrs: Map<String, String> = emptyMap()) {
        register(SEVERITY_WARN, "WARN", message, attrs)
    }

    fun error(message: String, attrs: Map<String, String> = emptyMap()) {
        register(SEVERITY_ERROR, "ERROR", message, attrs)
    }

    fun error(message: String, throwable: Throwable) {
        // The full stack trace goes into the body, while the attribute carries only the simple
        // class name.
        val body = "$message: ${throwable.message}\n${throwable.stackTraceToString()}"
        register(
            SEVERITY_ERROR, "ERROR", body,
            mapOf("exception.type" to (throwable::class.simpleName ?: "Unknown"))
        )
    }

    fun flushNow() {
        // Returns at once without waiting for the send.
        executor.submit { flush() }
    }

    /** Synchronously flush the queue, waiting up to [timeoutMs]. */
    fun flushBlocking(timeoutMs: Long) {
        try {
            // On timeout, get throws and the warning below is logged, but the queued flush keeps
            // running on the executor.
            executor.submit { flush() }.get(timeoutMs, TimeUnit.MILLISECONDS)
        } catch (e: Exception) {
            Log.w(TAG, "flushBlocking did not complete within ${timeoutMs}ms: ${e.message}")
        }
    }

    /** Returns a logger scoped to the given component. */
    fun forTag(component: String): ComponentLogger = ComponentLogger(component)

    private fun register(
        severityNumber: Int,
        severityText: String,
        body: String,
        attrs: Map<String, String>
    ) {
        // Drop DEBUG when the queue is at least half full to preserve higher-priority slots
        if (severityNumber <= SEVERITY_DEBUG && queue.size >= DEBUG_DROP_THRESHOLD) {
            // With 250 or more records queued, DEBUG records are discarded here, while INFO and
            // above are still accepted until the queue holds 500.
            return
        }
        val record = LogRecord(
            timestampNanos = nextTimestampNanos(),
            severityNumber = severityNumber,
            severityText = severityText,
            body = body,
            attributes = attrs
        )
        queue.offer(record)
    }

    private fun flush() {
        // Caps one flush at 20 × 50 = 1000 records, and anything left waits for the next scheduled
        // run.
        for (i in 0 until MAX_BATCHES_PER_FLUSH) {
            if (queue.isEmpty()) return
            val batch = ArrayList<LogRecord>(BATCH_SIZE)
            // Records are removed from the queue before sending, so a batch whose send throws is
            // not re-queued.
            queue.drainTo(batch, BATCH_SIZE)
            if (batch.isEmpty()) return
            try {
                sendHttp(buildOtlpPayload(batch))
            } catch (e: Exception) {
                Log.w(TAG, "Failed to ship ${batch.size} log records: ${e.message}")
                return // stop draining after a failed send
            }
        }
    }

    private fun buildOtlpPayload(records: List<LogRecord>): String {
        val resourceAttrsJson = JSONArray().apply {
            resourceAttributes.forEach { (key, value) ->
                put(
                    JSONObject()
                        .put("key", key)
                        .put("value", JSONObject().put("stringValue", value))
                )
            }
        }

        val logRecordsJson = JSONArray().apply {
            records.forEach { record ->
                val attrsJson = JSONArray().apply {
                    record.attributes.forEach { (key, value) ->
                        put(
                            JSONObject()
                                .put("key", key)
                                .put("value", JSONObject().put("stringValue", value))
                        )
                    }
                }
                put(
                    JSONObject()
                        .put("timeUnixNano", record.timestampNanos.toString())
                        .put("observedTimeUnixNano", record.timestampNanos.toString())
                        .put("severityNumber", record.severityNumber)
                        .put("severityText", record.severityText)
                        .put("body", JSONObject().put("stringValue", record.body))
                        .put("attributes", attrsJson)
                )
            }
        }

        // Produces a single resourceLogs entry holding a single scopeLogs entry named after the
        // service.
        return JSONObject()
            .put(
                "resourceLogs", JSONArray().put(
                    JSONObject()
                        .put("resource", JSONObject().put("attributes", resourceAttrsJson))
                        .put(
                            "scopeLogs", JSONArray().put(
                                JSONObject()
                                    .put("scope", JSONObject().put("name", SERVICE_NAME))
                                    .put("logRecords", logRecordsJson)
                            )
                        )
                )
            )
            .toString()
    }

    private fun sendHttp(payload: String) {
        val url = URL(ENDPOINT)
        val conn = url.openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.setRequestProperty("Content-Type", "application/json")
            conn.doOutput = true
            conn.connectTimeout = 5_000
            conn.readTimeout = 5_000
            // use closes the output stream once the UTF-8 payload is written, before the response
            // code is read.
            conn.outputStream.use { it.write(payload.toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            // Status codes other than 200 and 204 are only logged, not thrown, so flush carries on
            // with the next batch. Connection or I/O exceptions do propagate and stop flush.
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_NO_CONTENT) {
                Log.w(TAG, "OTLP collector returned HTTP $code")
            }
        } finally {
            // Runs whether or not the request threw.
            conn.disconnect()
        }
    }
}
