package com.meta.spatial.toolkit

import com.meta.spatial.runtime.PanelConfigOptions

/** One group of panel settings, written into a panel's config. */
interface PanelConfigOptionsModifier {
  fun applyTo(options: PanelConfigOptions)
}
