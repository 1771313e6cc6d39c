package com.meta.spatial.runtime

/** Whether a material tests against the depth buffer; [encoding] is what the renderer receives. */
enum class DepthTest(val encoding: Int) {
  ENABLE(0),
  DISABLE(1),
}
