package com.meta.spatial.runtime

/** How a material blends with what is behind it; [mode] is the value the renderer receives. */
enum class BlendMode(val mode: Int) {
  TRANSLUCENT(1),
}
