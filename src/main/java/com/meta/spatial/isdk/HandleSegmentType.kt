package com.meta.spatial.isdk

/**
 * Segment of a panel's handle that an interaction hit, as reported by the interaction engine in
 * the panelSegmentType event decorator (the value is the ordinal). The edges grab the panel; the
 * corners resize it.
 */
enum class HandleSegmentType {
  LEFT,
  TOP,
  RIGHT,
  BOTTOM,
  TOP_LEFT,
  TOP_RIGHT,
  BOTTOM_LEFT,
  BOTTOM_RIGHT;

  fun isResizeCorner(): Boolean =
      this == TOP_LEFT || this == TOP_RIGHT || this == BOTTOM_LEFT || this == BOTTOM_RIGHT
}
