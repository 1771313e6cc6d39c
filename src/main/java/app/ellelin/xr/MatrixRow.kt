package app.ellelin.xr

/**
 * Vertical row a panel belongs to, with its offset from eye level in metres.
 */
enum class MatrixRow(val eyeOffsetM: Float) {
    /**
     * Positive offsets place the row above eye level, negative below.
     */
    TOP(0.35f),
    BOTTOM(-0.30f),
}
