package com.meta.spatial.runtime

/** How a material's alpha is treated; [mode] is the value the renderer receives. */
enum class AlphaMode(val mode: Int) {
  OPAQUE(0),
  TRANSLUCENT_POST(1),
}
