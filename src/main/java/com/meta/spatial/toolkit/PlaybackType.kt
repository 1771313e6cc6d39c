package com.meta.spatial.toolkit

/** Playback type of an Animated entity. */
enum class PlaybackType {
  LOOP,
}
