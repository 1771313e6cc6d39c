package com.meta.spatial.isdk

/** A panel's layout size in pixels. */
internal data class PanelDimensionsPixels(val width: Int, val height: Int)
