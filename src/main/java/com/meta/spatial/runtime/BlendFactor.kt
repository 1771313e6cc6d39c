package com.meta.spatial.runtime

/** A compositor layer blend factor, used by [LayerAlphaBlend]. */
enum class BlendFactor {
  ZERO,
  ONE,
  SRC_ALPHA,
  ONE_MINUS_SRC_ALPHA,
  DST_ALPHA,
  ONE_MINUS_DST_ALPHA,
}
