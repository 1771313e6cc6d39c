/*
 * Downloads an asset by enqueuing an asynchronous GET request on one shared OkHttp client and
 * writing the whole response body to the given file; results reach the caller through onSuccess or
 * onError on OkHttp's callback thread, not the caller's.
 */
package com.meta.spatial.okhttp3

import android.net.Uri
import com.meta.okhttp3compat.getBody
import com.meta.okhttp3compat.getCode
import com.meta.spatial.runtime.AssetFetcher
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/** An AssetFetcher implementation that uses OkHttp under the hood to download assets */
class OkHttpAssetFetcher : AssetFetcher {

  /**
   * Shared by every fetch from this instance, so connections and threads are pooled.
   */
  val client = OkHttpClient()

  override fun fetchAsset(
      url: Uri,
      outFile: File,
      onSuccess: () -> Unit,
      onError: (Exception) -> Unit,
  ) {
    val request = Request.Builder().url(url.toString()).build()
    val call = client.newCall(request)

    call.enqueue(
        object : Callback {
          override fun onFailure(call: Call, e: IOException) {
            onError(e)
          }

          override fun onResponse(call: Call, response: Response) {
            // Only codes 200–299 count as success; any other status becomes an error carrying the
            // code and URL.
            if (response.isSuccessful) {
              try {
                response.getBody().bytes().let {
                  FileOutputStream(outFile).use { os -> os.write(it) }
                }
              } catch (e: IOException) {
                // A body that breaks off or a file that cannot be written reaches the caller too.
                onError(e)
                return
              }
              onSuccess()
            } else {
              response.close()
              onError(
                  RuntimeException(
                      "Non-successful HTTP response (${response.getCode()}) for: $url",
                  ),
              )
            }
          }
        },
    )
  }
}
