package com.meta.spatial.toolkit

import com.meta.spatial.runtime.PanelConfigOptions

/** A flat panel of width x height meters. */
data class QuadShapeOptions(val width: Float = 1f, val height: Float = 1f) : MediaPanelShapeOptions {
  override fun applyTo(options: PanelConfigOptions) {
    options.width = width
    options.height = height
  }
}
