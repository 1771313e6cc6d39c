package com.meta.spatial.isdk.handles

/** Whether an unhover of a grabbed handle is waiting to be applied. */
internal enum class PendingUnhoverState {
  None,
}
