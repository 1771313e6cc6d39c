package com.meta.spatial.isdk.handles

import com.meta.spatial.core.Vector2
import com.meta.spatial.core.Vector3
import com.meta.spatial.core.Vector4

/**
 * Panel configuration for handle generation.
 *
 * @property outset Outset per edge.
 * @property zOffset Z offset for handle placement.
 * @property color Base handle color.
 * @property scaleFactor Scale factor for panel dimensions.
 * @property dimensions Panel dimensions.
 * @property localOffset Local position offset for the handle.
 * @property panelScale The panel's scale.
 */
internal data class PanelConfig(
    val outset: Vector4,
    val zOffset: Float,
    val color: Vector4,
    val scaleFactor: Vector2,
    val dimensions: Vector2,
    val localOffset: Vector2,
    val panelScale: Vector3,
)
