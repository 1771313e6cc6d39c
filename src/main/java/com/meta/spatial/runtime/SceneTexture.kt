package com.meta.spatial.runtime

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import com.meta.spatial.core.DoNotStripNative
import com.meta.spatial.core.HoldsNativeHandle

/** A GPU texture of the renderer, made from a solid color or a bitmap. */
@DoNotStripNative
@HoldsNativeHandle
class SceneTexture {
  val handle: Long

  /** A 1x1 texture of [color]. */
  constructor(color: Color) {
    handle = nativeCreateFromColor(color.toArgb())
  }

  /** A texture holding the pixels of [bitmap]. */
  constructor(bitmap: Bitmap) {
    handle = nativeCreateFromBitmap(bitmap)
  }

  /**
   * Reads the average RGB color around (u, v) at [mipLevel] into [out][0..2]; returns false when
   * nothing could be read.
   */
  fun readAverageColor(out: FloatArray, mipLevel: Int, u: Float, v: Float): Boolean =
      nativeReadAverageColor(handle, out, mipLevel, u, v)

  private external fun nativeCreateFromColor(argb: Int): Long

  private external fun nativeCreateFromBitmap(bitmap: Bitmap): Long

  private external fun nativeReadAverageColor(
      handle: Long,
      out: FloatArray,
      mipLevel: Int,
      u: Float,
      v: Float,
  ): Boolean

  companion object {
    /**
     * Decodes a drawable resource into a texture. A given width and height set the size; otherwise
     * the decoded size is multiplied by [scale].
     */
    fun fromResource(
        context: Context,
        resourceId: Int,
        width: Int? = null,
        height: Int? = null,
        scale: Float = 1f,
    ): SceneTexture {
      val decoded =
          requireNotNull(BitmapFactory.decodeResource(context.resources, resourceId)) {
            "Resource $resourceId does not decode to a bitmap"
          }
      val targetWidth = width ?: (decoded.width * scale).toInt().coerceAtLeast(1)
      val targetHeight = height ?: (decoded.height * scale).toInt().coerceAtLeast(1)
      val bitmap =
          if (targetWidth == decoded.width && targetHeight == decoded.height) decoded
          else Bitmap.createScaledBitmap(decoded, targetWidth, targetHeight, true)
      return SceneTexture(bitmap)
    }
  }
}
