package com.meta.spatial.isdk.handles

/** Sound that a handle state transition plays. */
enum class AudioAction {
  Grab,
  Drop,
}
