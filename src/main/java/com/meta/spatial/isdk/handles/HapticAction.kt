package com.meta.spatial.isdk.handles

/** Haptic feedback that a handle state transition plays. */
enum class HapticAction {
  Select,
  Release,
}
