package com.meta.spatial.runtime

/** How a panel's compositor layer blends with the scene. */
enum class PanelShapeLayerBlendType {
  MASKED,
}
