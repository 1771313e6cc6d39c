package com.meta.spatial.toolkit

import com.meta.spatial.runtime.PanelConfigOptions

/** Settings that make up a panel's config. */
interface PanelSettings {
  fun toPanelConfigOptions(): PanelConfigOptions
}
