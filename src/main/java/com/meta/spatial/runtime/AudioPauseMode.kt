package com.meta.spatial.runtime

/** Which focus signal turns the scene's audio focus on and off. */
enum class AudioPauseMode {
  /** Audio focus follows the activity being resumed. */
  ACTIVITY_FOCUS,
  /** Audio focus follows the XR session being FOCUSED. */
  OPENXR_FOCUS,
}
