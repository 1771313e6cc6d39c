/*
 * Describes one test panel by its content kind, grab mode, resizability and grid cell. Its column
 * becomes a bearing used by MatrixPanelPlan.placement, text() builds the on-panel strings, and
 * layoutName picks one of four layouts.
 */
package app.ellelin.xr

data class MatrixPanelSpec(
    val label: String,
    val content: MatrixContent,
    val grab: MatrixGrab,
    val resizable: Boolean,
    val column: Int,
    val row: MatrixRow,
    val expectation: String,
) {
    /**
     * Column times 32 degrees, so column -1 gives -32 and column 0 sits at head yaw.
     */
    val bearingDegrees: Float
        get() = column * MatrixPanelPlan.COLUMN_AZIMUTH_STEP_DEG

    /**
     * The resize help line appears only on resizable panels and is null otherwise.
     */
    fun text(): MatrixPanelText = MatrixPanelText(
        title = label,
        contentLine = "Tresc: ${content.displayName}",
        shapeGrabLine = "Ksztalt: QUAD | Grab: ${grab.configText}",
        expectation = expectation,
        actions = listOf("Klik -> licznik +1", "Chwyc i przesun -> test grab"),
        resizeLine = if (resizable) MatrixPanelPlan.RESIZE_HELP_TEXT else null,
        banner = MatrixPanelPlan.GRAB_BANNER_TEXT,
    )

    // Nazwa layoutu panelu zależna od treści i możliwości zmiany rozmiaru.
    val layoutName: String
        get() {
            return when (content) {
                MatrixContent.NATIVE -> if (resizable) "panel_matrix_resize" else "panel_matrix"
                MatrixContent.WEBVIEW -> if (resizable) "panel_matrix_web_resize" else "panel_matrix_web"
            }
        }
}
