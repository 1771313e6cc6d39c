package com.meta.spatial.toolkit

/**
 * How a grabbed entity turns while held: FACE keeps facing the viewer, PIVOT_Y turns about the
 * vertical axis only.
 */
enum class GrabbableType {
  FACE,
  PIVOT_Y,
}
