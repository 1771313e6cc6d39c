package com.meta.spatial.runtime

/** The shape of a panel's surface. */
data class PanelShapeConfig(val panelShapeType: PanelShapeType)

enum class PanelShapeType {
  QUAD,
}
