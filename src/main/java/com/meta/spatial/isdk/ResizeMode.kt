package com.meta.spatial.isdk

/**
 * How a panel resize is applied: not at all, by scaling the panel ([Simple]), or by scaling during
 * the drag and laying the panel out again at its new pixel size on release ([Relayout]).
 */
enum class ResizeMode {
  None,
  Simple,
  Relayout,
}
