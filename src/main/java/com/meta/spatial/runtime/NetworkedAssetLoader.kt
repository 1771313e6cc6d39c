package com.meta.spatial.runtime

import android.net.Uri
import com.meta.spatial.core.EntityContext
import java.io.File
import java.net.URL
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

/**
 * Downloads remote assets into the cache directory once per URI. Each request yields the local
 * file name; a second request for the same URI shares the first one's future.
 */
object NetworkedAssetLoader {
  private val executor = Executors.newCachedThreadPool()
  private val requests = ConcurrentHashMap<Uri, CompletableFuture<String>>()

  /** Downloads the assets; the default streams the URL into the file on a background thread. */
  @Volatile
  var assetFetcher: AssetFetcher =
      object : AssetFetcher {
        override fun fetchAsset(
            url: Uri,
            outFile: File,
            onSuccess: () -> Unit,
            onError: (Exception) -> Unit,
        ) {
          executor.execute {
            try {
              URL(url.toString()).openStream().use { input ->
                outFile.outputStream().use { output -> input.copyTo(output) }
              }
              onSuccess()
            } catch (e: Exception) {
              onError(e)
            }
          }
        }
      }

  /** Requests [uri], stored with the file [extension]; the future yields the local file name. */
  fun requestAsset(uri: Uri, extension: String): CompletableFuture<String> {
    val future = CompletableFuture<String>()
    requests.putIfAbsent(uri, future)?.let { return it }
    val dir = File(requireNotNull(EntityContext.getBaseHref().path), "networked_assets")
    dir.mkdirs()
    val outFile = File(dir, "${Integer.toHexString(uri.toString().hashCode())}.$extension")
    assetFetcher.fetchAsset(
        uri,
        outFile,
        { future.complete(outFile.absolutePath) },
        { error ->
          // A failed request is forgotten, so a later request tries again.
          requests.remove(uri, future)
          future.completeExceptionally(error)
        },
    )
    return future
  }

  /** Cancels the pending requests and forgets the finished ones. */
  fun destroy() {
    requests.values.forEach { it.cancel(false) }
    requests.clear()
  }
}
