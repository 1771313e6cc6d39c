package com.meta.spatial.toolkit

/** How a Followable entity turns toward its target. */
enum class FollowableType {
  FACE,
  PIVOT_Y,
}
