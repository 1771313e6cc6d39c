package com.meta.spatial.toolkit

import com.meta.spatial.core.DoNotStrip

/**
 * Represents the playback state of the audio.
 */
@DoNotStrip
enum class AudioPlaybackState {
  /**
   * This is the constructor default. The sound starts once the entity also has a Transform.
   */
  PLAYING, // Sound will play immediately
  PAUSED, // Sound will stop if playing
}
