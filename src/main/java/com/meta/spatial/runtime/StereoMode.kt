package com.meta.spatial.runtime

/**
 * How a texture stores its two eye views. The second view starts at ([view2OffsetX],
 * [view2OffsetY]) in texture space, and each view covers [viewScaleX] by [viewScaleY] of it.
 */
enum class StereoMode(
    val view2OffsetX: Float,
    val view2OffsetY: Float,
    val viewScaleX: Float,
    val viewScaleY: Float,
) {
  None(0f, 0f, 1f, 1f),
  LeftRight(0.5f, 0f, 0.5f, 1f),
  UpDown(0f, 0.5f, 1f, 0.5f),
}
