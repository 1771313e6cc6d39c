/*
 * Tests OkHttpAssetFetcher against a JDK HttpServer inside the test process, started before each
 * test and stopped with no delay after it. The server binds port 0, so the OS picks a free port,
 * which fetch() reads back through server.address.port to build the URL. fetch() turns the success
 * and error callbacks into one CompletableFuture, so a test can wait with a timeout and check
 * which callback ran.
 */
package com.meta.spatial.okhttp3

import android.app.Application
import android.net.Uri
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Fetches from a server on 127.0.0.1 that answers every path with 200 and a few bytes. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = Application::class)
class OkHttpAssetFetcherTest {
  private lateinit var server: HttpServer

  @Before
  fun startServer() {
    // Port 0 lets the OS choose the port. A backlog of 0 leaves the queue length to the system
    // default.
    server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/") { exchange ->
      val body = "asset bytes".toByteArray()
      // The length is sent before the body is written. Closing the body in use ends the exchange.
      exchange.sendResponseHeaders(200, body.size.toLong())
      exchange.responseBody.use { it.write(body) }
    }
    server.start()
  }

  @After
  fun stopServer() = server.stop(0)

  /** Completes with "success" or the error, whichever callback runs. */
  private fun fetch(outFile: File): CompletableFuture<Any> {
    // The future is typed Any because it holds either the string or the error.
    val result = CompletableFuture<Any>()
    OkHttpAssetFetcher()
        .fetchAsset(
            Uri.parse("http://127.0.0.1:${server.address.port}/mesh.glb"),
            outFile,
            { result.complete("success") },
            { e -> result.complete(e) },
        )
    return result
  }

  @Test
  fun anOutputFileThatCannotBeOpenedIsReportedAsAnError() {
    // The "missing" directory does not exist inside the new temp directory, so the output file
    // cannot be opened.
    val outFile = File(Files.createTempDirectory("fetch").toFile(), "missing/mesh.glb")
    // The 5-second limit makes a callback that never runs fail the test with TimeoutException
    // instead of hanging.
    assertTrue(fetch(outFile).get(5, TimeUnit.SECONDS) is IOException)
  }
}
