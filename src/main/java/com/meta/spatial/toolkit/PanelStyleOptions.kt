package com.meta.spatial.toolkit

import com.meta.spatial.runtime.PanelConfigOptions

/** The panel's theme; null keeps the one already set. */
data class PanelStyleOptions(val themeResourceId: Int? = null) : PanelConfigOptionsModifier {
  override fun applyTo(options: PanelConfigOptions) {
    themeResourceId?.let { options.themeResourceId = it }
  }
}
