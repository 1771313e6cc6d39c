package com.meta.spatial.toolkit

/** Playback type of a BlendedAnimation. */
enum class BlendedPlaybackType {
  LOOP,
}
