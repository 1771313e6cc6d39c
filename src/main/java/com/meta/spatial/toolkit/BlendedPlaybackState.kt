package com.meta.spatial.toolkit

/** Playback state of a BlendedAnimation. */
enum class BlendedPlaybackState {
  PLAYING,
}
