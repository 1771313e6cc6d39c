/*
 * Grab modes; configText is inserted into each panel's shape-and-grab line.
 */
package app.ellelin.xr

enum class MatrixGrab(val code: String, val configText: String) {
    DEFAULT("GRABDEF", "Grabbable()"),
    FACE("GRABFACE", "Grabbable(FACE)"),
}
