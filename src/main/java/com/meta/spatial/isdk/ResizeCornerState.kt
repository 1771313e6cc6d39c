package com.meta.spatial.isdk

/** The corner of a panel being dragged by a resize, or [NONE] while no resize runs. */
enum class ResizeCornerState {
  NONE,
  TOP_LEFT,
  TOP_RIGHT,
  BOTTOM_LEFT,
  BOTTOM_RIGHT,
}
