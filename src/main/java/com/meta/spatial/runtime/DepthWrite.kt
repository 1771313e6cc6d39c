package com.meta.spatial.runtime

/** Whether a material writes the depth buffer; [encoding] is what the renderer receives. */
enum class DepthWrite(val encoding: Int) {
  DISABLE(1),
}
