/*
 * Strings for one panel's face; resizeLine is null on non-resizable panels.
 */
package app.ellelin.xr

data class MatrixPanelText(
    val title: String,
    val contentLine: String,
    val shapeGrabLine: String,
    val expectation: String,
    val actions: List<String>,
    val resizeLine: String?,
    val banner: String,
)
