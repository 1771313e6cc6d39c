package com.meta.spatial.runtime

/** A region of a texture in UV space, from its top-left corner; [NONE] is the whole texture. */
data class Crop(val left: Float, val top: Float, val width: Float, val height: Float) {
  companion object {
    val NONE: Crop = Crop(0f, 0f, 1f, 1f)
  }
}
