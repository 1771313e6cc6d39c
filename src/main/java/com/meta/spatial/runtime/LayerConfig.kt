package com.meta.spatial.runtime

/**
 * Settings of a panel's compositor layer: whether it shows protected content, its layer filter
 * bitmask and its z index. Callers name the filters either `layerFilters` or `filters`.
 */
data class LayerConfig(
    val isDRM: Boolean = false,
    val layerFilters: Int = 0,
    val zIndex: Int = 0,
) {
  constructor(zIndex: Int = 0, filters: Int) : this(layerFilters = filters, zIndex = zIndex)
}
