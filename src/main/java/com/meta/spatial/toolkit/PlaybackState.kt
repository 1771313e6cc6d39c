package com.meta.spatial.toolkit

/** Playback state of an Animated entity. */
enum class PlaybackState {
  PLAYING,
}
