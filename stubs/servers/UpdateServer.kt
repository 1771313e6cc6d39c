// Stands in for the update server that UpdateChecker asks: serves on 127.0.0.1 the version JSON (`version`, `url`)
// at /xr-version.json and the APK file it names at /ellelin-xr.apk, and prints each request it answers.
package servers

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.json.JSONObject

/** [version] null leaves the field out of the JSON. */
class UpdateServer(version: String?, apk: ByteArray, port: Int = 0) : AutoCloseable {

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val base: String get() = "http://127.0.0.1:${server.address.port}"

    /** The version-check URL to give UpdateChecker (system property `ellelin.update.url`). */
    val versionUrl: String get() = "$base/xr-version.json"
    val apkUrl: String get() = "$base/ellelin-xr.apk"

    init {
        serve("/xr-version.json", "application/json") {
            JSONObject().put("version", version).put("url", apkUrl).toString().toByteArray()
        }
        serve("/ellelin-xr.apk", "application/vnd.android.package-archive") { apk }
        server.start()
    }

    private fun serve(path: String, type: String, body: () -> ByteArray) {
        server.createContext(path) { exchange ->
            val bytes = body()
            exchange.responseHeaders.add("Content-Type", type)
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
            println("update-server: ${exchange.requestMethod} $path -> 200, ${bytes.size} bytes")
        }
    }

    override fun close() = server.stop(0)
}

/** Runs the server alone: `UpdateServerKt VERSION APK-FILE [port]` (default port 8080). */
fun main(args: Array<String>) {
    val server = UpdateServer(args[0], File(args[1]).readBytes(), args.getOrNull(2)?.toInt() ?: 8080)
    println("update-server: serving ${args[0]}, run the app with -Dellelin.update.url=${server.versionUrl}")
}
