/*
 * Reports WebView page loads and load errors for one panel through the activity's logger. When a
 * page finishes loading, it also replays the panel's first grab to the page if the activity
 * recorded that grab earlier, because a grab that arrived before the load finished could not reach
 * the page.
 */
package app.ellelin.xr

import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.meta.spatial.core.Entity

/**
 * WebViewClient for a web panel: logs page loads and load errors.
 */
class WebPanelViewClient(
  private val activity: MainActivity,
  private val assetFile: String,
  private val currentEntity: Entity,
  private val webView: WebView,
) : WebViewClient() {
  override fun onPageFinished(view: WebView?, url: String?) {
    super.onPageFinished(view, url)
    activity.log.info(
        "WebView onPageFinished", mapOf("assetFile" to assetFile, "url" to (url ?: ""))
    )

    // Replay the first grab if it was seen before this page finished loading.
    if (activity.firstGrabSeen.contains(currentEntity.id)) {
      // Runs on every finished load of this WebView, including reloads, as long as the entity id
      // stays in firstGrabSeen.
      activity.dispatchFirstGrabToWebView(webView, currentEntity.id)
    }
  }

  override fun onReceivedError(
      view: WebView?,
      request: WebResourceRequest?,
      error: WebResourceError?,
  ) {
    super.onReceivedError(view, request, error)
    // Null parts of the request or error are logged as empty strings, so the attribute map always
    // has all four keys.
    activity.log.error(
        "WebView onReceivedError",
        mapOf(
            "assetFile" to assetFile,
            "url" to (request?.url?.toString() ?: ""),
            "errorCode" to (error?.errorCode?.toString() ?: ""),
            "description" to (error?.description?.toString() ?: ""),
        ),
    )
  }
}
