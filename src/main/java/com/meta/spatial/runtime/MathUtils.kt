package com.meta.spatial.runtime

/** Angle conversions used by the runtime. */
object MathUtils {
  fun Deg2Rad(degrees: Float): Float = Math.toRadians(degrees.toDouble()).toFloat()
}
