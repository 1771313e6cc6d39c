package com.meta.spatial.runtime

/** The fidelity of body tracking; [index] is the value the XR runtime receives. */
enum class BodyTrackingFidelity(val index: Int) {
  LOW(1),
  HIGH(2),
}
