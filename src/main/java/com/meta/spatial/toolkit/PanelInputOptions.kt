package com.meta.spatial.toolkit

import com.meta.spatial.runtime.PanelConfigOptions

/** Input settings of a panel; a panel takes input as its scene object gets it, so none are set. */
class PanelInputOptions : PanelConfigOptionsModifier {
  override fun applyTo(options: PanelConfigOptions) {}
}
