package com.meta.spatial.runtime

/** The render queue a material is sorted into; [order] is what the renderer receives. */
enum class SortOrder(val order: Int) {
  MASKED(1),
  TRANSLUCENT(2),
}
