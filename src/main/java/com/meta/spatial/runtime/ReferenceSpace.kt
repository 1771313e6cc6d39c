package com.meta.spatial.runtime

/** The space that poses are reported in; [space] is the value the XR runtime receives. */
enum class ReferenceSpace(val space: Int) {
  LOCAL_FLOOR(1),
}
