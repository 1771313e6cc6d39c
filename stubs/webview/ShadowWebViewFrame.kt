// Stands in for the part of the device's WebView implementation (the system's Chromium provider) that takes
// the view's frame. WebView.setFrame hands the frame to its provider, and the provider Robolectric's
// ShadowWebView gives it does nothing, so a laid-out WebView stays 0x0 and no touch or hover reaches it.
// Here setFrame does what View's does. The provider also ends each page load it is asked for (loadUrl,
// loadDataWithBaseURL) by calling the client's onPageStarted and onPageFinished: here every WebView turns on
// ShadowWebView's own switch for that, so they run on the main looper; a destroyed WebView calls no client
// (the app blanks a panel's page right before destroying it). All else is ShadowWebView's (no
// JavaScript runs, no page is parsed).
package webview

import android.view.View
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

@Implements(WebView::class)
class ShadowWebViewFrame : ShadowWebView() {
    @RealObject private lateinit var view: WebView

    init {
        performSuccessfulPageLoadClientCallbacks()
    }

    @Implementation
    fun setFrame(left: Int, top: Int, right: Int, bottom: Int): Boolean =
        reflector(ViewFrame::class.java, view).setFrame(left, top, right, bottom)

    @Implementation
    override fun destroy() {
        super.destroy()
        setWebViewClient(null)
    }

    @ForType(View::class)
    interface ViewFrame {
        @Direct
        fun setFrame(left: Int, top: Int, right: Int, bottom: Int): Boolean
    }
}
