package app.ellelin.xr

/**
 * Position and yaw (in degrees) of one matrix panel in the scene.
 */
data class MatrixPlacement(
    val x: Float,
    val y: Float,
    val z: Float,
    val yawDegrees: Float,
)
