/*
 * Panel content kinds; the spec's text and layout name branch on them.
 */
package app.ellelin.xr

enum class MatrixContent(val code: String, val displayName: String) {
    NATIVE("NATIVE", "NATYWNY Button (bez WebView)"),
    WEBVIEW("WEBVIEW", "WebView (przycisk HTML)"),
}
