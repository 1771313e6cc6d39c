package com.meta.spatial.core

import kotlin.math.sqrt

data class Vector3(var x: Float, var y: Float, var z: Float) {
  constructor(value: Float) : this(value, value, value)

  operator fun plus(v: Vector3): Vector3 = Vector3(x + v.x, y + v.y, z + v.z)

  operator fun minus(v: Vector3): Vector3 = Vector3(x - v.x, y - v.y, z - v.z)

  operator fun unaryMinus(): Vector3 = Vector3(-x, -y, -z)

  operator fun times(s: Float): Vector3 = Vector3(x * s, y * s, z * s)

  fun cross(v: Vector3): Vector3 = Vector3(y * v.z - z * v.y, z * v.x - x * v.z, x * v.y - y * v.x)

  fun length(): Float = sqrt(x * x + y * y + z * z)

  /** A zero vector has no direction and is returned unchanged. */
  fun normalize(): Vector3 {
    val length = length()
    return if (length == 0f) copy() else Vector3(x / length, y / length, z / length)
  }

  fun lerp(dest: Vector3, ratio: Float): Vector3 =
      Vector3(x + (dest.x - x) * ratio, y + (dest.y - y) * ratio, z + (dest.z - z) * ratio)

  fun distanceTo(v: Vector3): Float = (this - v).length()

  fun isWithinDistance(v: Vector3, distance: Float): Boolean = distanceTo(v) <= distance

  companion object {
    /** The way the identity rotation faces (Pose.forward), with +Y up and +X right. */
    val Forward: Vector3
      get() = Vector3(0f, 0f, 1f)
    val Up: Vector3
      get() = Vector3(0f, 1f, 0f)
    val Right: Vector3
      get() = Vector3(1f, 0f, 0f)
    // The lower-case forms are aliases; JvmName keeps their getters apart from the ones above.
    @get:JvmName("forwardAlias") val forward: Vector3
      get() = Forward
    @get:JvmName("upAlias") val up: Vector3
      get() = Up
    @get:JvmName("rightAlias") val right: Vector3
      get() = Right
  }
}
