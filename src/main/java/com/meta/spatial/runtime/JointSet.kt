package com.meta.spatial.runtime

/** The set of body joints tracked; [index] is the value the XR runtime receives. */
enum class JointSet(val index: Int) {
  DEFAULT(0),
  FULL_BODY(1),
}
