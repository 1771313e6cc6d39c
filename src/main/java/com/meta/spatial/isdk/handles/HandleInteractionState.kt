package com.meta.spatial.isdk.handles

/** How input currently engages a panel handle. */
internal enum class HandleInteractionState {
  Unhovered,
}
