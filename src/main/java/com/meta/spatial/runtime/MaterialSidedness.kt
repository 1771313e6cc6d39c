package com.meta.spatial.runtime

/** Which triangle faces a material draws; [encoding] is what the renderer receives. */
enum class MaterialSidedness(val encoding: Int) {
  DOUBLE_SIDED(1),
}
