package com.meta.spatial.toolkit

import com.meta.spatial.runtime.StereoMode

/** How the eyes' images sit on a stereo canvas. Mono: one image that both eyes see. */
enum class StereoCanvasLayout {
  Mono;

  fun fullWidthPx(perEyeWidthPx: Int): Int = perEyeWidthPx

  fun fullHeightPx(perEyeHeightPx: Int): Int = perEyeHeightPx

  fun toStereoMode(): StereoMode = StereoMode.None
}
