// Stands in for the OTLP log collector that OtlpLogger ships to: an OTLP/HTTP JSON logs receiver on 127.0.0.1 that
// answers 200, prints each record (time, severity, body, attributes; the resource attributes once) and keeps them.
package servers

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Instant
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

class OtlpCollector(port: Int = 0) : AutoCloseable {

    data class Record(val time: Instant, val severity: String, val body: String, val attributes: Map<String, String>)

    /** Every record received, in order. */
    val records = CopyOnWriteArrayList<Record>()

    /** The resource attributes of the last payload. */
    @Volatile var resource: Map<String, String> = emptyMap()
        private set

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    /** The endpoint to give OtlpLogger (system property `ellelin.otlp.endpoint`). */
    val url: String get() = "http://127.0.0.1:${server.address.port}/v1/logs"

    init {
        // Only the JSON encoding of OTLP/HTTP is read here. Protobuf payloads, which the protocol
        // also allows, are not parsed.
        server.createContext("/v1/logs") { exchange ->
            receive(JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8)))
            val answer = "{}".toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(200, answer.size.toLong())
            exchange.responseBody.use { it.write(answer) }
        }
        server.start()
    }

    private fun receive(payload: JSONObject) {
        val resourceLogs = payload.getJSONArray("resourceLogs")
        for (i in 0 until resourceLogs.length()) {
            val resourceLog = resourceLogs.getJSONObject(i)
            val attributes = attributes(resourceLog.getJSONObject("resource").optJSONArray("attributes"))
            if (attributes != resource) {
                resource = attributes
                println("otlp-collector: resource $attributes")
            }
            val scopeLogs = resourceLog.getJSONArray("scopeLogs")
            for (j in 0 until scopeLogs.length()) {
                val logRecords = scopeLogs.getJSONObject(j).getJSONArray("logRecords")
                for (k in 0 until logRecords.length()) {
                    val json = logRecords.getJSONObject(k)
                    // In OTLP, timeUnixNano may be absent, and a body or attribute value may be
                    // any AnyValue. Here each record needs timeUnixNano, severityText and string
                    // values.
                    val record = Record(
                        Instant.EPOCH.plusNanos(json.getString("timeUnixNano").toLong()),
                        json.getString("severityText"),
                        json.getJSONObject("body").getString("stringValue"),
                        attributes(json.optJSONArray("attributes")),
                    )
                    records += record
                    println("otlp-collector: ${record.time} ${record.severity} ${record.body} ${record.attributes}")
                }
            }
        }
    }

    private fun attributes(array: JSONArray?): Map<String, String> =
        (0 until (array?.length() ?: 0)).associate { i ->
            val attribute = array!!.getJSONObject(i)
            attribute.getString("key") to attribute.getJSONObject("value").getString("stringValue")
        }

    override fun close() = server.stop(0)
}

/** Runs the collector alone: `OtlpCollectorKt [port]` (default 4318, OTLP/HTTP's port). */
fun main(args: Array<String>) {
    val collector = OtlpCollector(args.firstOrNull()?.toInt() ?: 4318)
    println("otlp-collector: listening, run the app with -Dellelin.otlp.endpoint=${collector.url}")
}
