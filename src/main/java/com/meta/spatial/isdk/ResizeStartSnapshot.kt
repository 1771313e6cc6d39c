package com.meta.spatial.isdk

import com.meta.spatial.core.Vector2
import com.meta.spatial.core.Vector3
import com.meta.spatial.core.Vector4

/**
 * Panel state captured when a resize drag starts, including the world-space cursor position
 * where the drag began.
 */
internal data class ResizeStartSnapshot(
    val scale: Vector3,
    val panelDimensionsMeters: Vector2,
    val panelDimensionsPixels: PanelDimensionsPixels?,
    val outset: Vector4,
    val planeNormal: Vector3,
    val startCursorWorldPoint: Vector3,
)
