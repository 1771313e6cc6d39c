package com.meta.spatial.core

import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

data class Quaternion(var w: Float, var x: Float, var y: Float, var z: Float) {
  /**
   * Euler angles in degrees: roll about Z is applied first, then pitch about X, then yaw about Y.
   * A positive yaw turns forward (+Z) toward +X; toEuler gives the angles back.
   */
  constructor(pitch: Float, yaw: Float, roll: Float) : this(1f, 0f, 0f, 0f) {
    val p = Math.toRadians(pitch.toDouble()) / 2
    val h = Math.toRadians(yaw.toDouble()) / 2
    val r = Math.toRadians(roll.toDouble()) / 2
    val cp = cos(p)
    val sp = sin(p)
    val cy = cos(h)
    val sy = sin(h)
    val cr = cos(r)
    val sr = sin(r)
    w = (cy * cp * cr + sy * sp * sr).toFloat()
    x = (cy * sp * cr + sy * cp * sr).toFloat()
    y = (sy * cp * cr - cy * sp * sr).toFloat()
    z = (cy * cp * sr - sy * sp * cr).toFloat()
  }

  /** Hamilton product: q is applied first, then this. */
  operator fun times(q: Quaternion): Quaternion =
      Quaternion(
          w * q.w - x * q.x - y * q.y - z * q.z,
          w * q.x + x * q.w + y * q.z - z * q.y,
          w * q.y - x * q.z + y * q.w + z * q.x,
          w * q.z + x * q.y - y * q.x + z * q.w,
      )

  /** Rotates v by this unit quaternion (q * v * q^-1). */
  operator fun times(v: Vector3): Vector3 {
    val t = Vector3(x, y, z).cross(v) * 2f
    return v + t * w + Vector3(x, y, z).cross(t)
  }

  fun rotate(v: Vector3): Vector3 = this * v

  private fun dot(q: Quaternion): Float = w * q.w + x * q.x + y * q.y + z * q.z

  fun inverse(): Quaternion {
    val n = dot(this)
    return Quaternion(w / n, -x / n, -y / n, -z / n)
  }

  fun normalize(): Quaternion {
    val n = sqrt(dot(this))
    return Quaternion(w / n, x / n, y / n, z / n)
  }

  /** Spherical interpolation along the shorter arc; ratio is not clamped. */
  fun slerp(dest: Quaternion, ratio: Float): Quaternion {
    var d = dot(dest)
    val e = if (d < 0f) Quaternion(-dest.w, -dest.x, -dest.y, -dest.z) else dest
    d = abs(d)
    val a: Float
    val b: Float
    if (d > 0.9995f) {
      // Nearly equal rotations: interpolate linearly, then renormalize.
      a = 1f - ratio
      b = ratio
    } else {
      val theta = acos(d)
      val s = sin(theta)
      a = sin((1f - ratio) * theta) / s
      b = sin(ratio * theta) / s
    }
    return Quaternion(a * w + b * e.w, a * x + b * e.x, a * y + b * e.y, a * z + b * e.z).normalize()
  }

  /** Pitch, yaw and roll in degrees, in the order the three-angle constructor takes them. */
  fun toEuler(): Vector3 {
    val pitch = asin((2f * (w * x - y * z)).coerceIn(-1f, 1f))
    val yaw = atan2(2f * (x * z + w * y), 1f - 2f * (x * x + y * y))
    val roll = atan2(2f * (x * y + w * z), 1f - 2f * (x * x + z * z))
    return Vector3(
        Math.toDegrees(pitch.toDouble()).toFloat(),
        Math.toDegrees(yaw.toDouble()).toFloat(),
        Math.toDegrees(roll.toDouble()).toFloat(),
    )
  }

  /** Keeps only the heading (yaw about Y). */
  fun removePitchAndRoll(): Quaternion = Quaternion(0f, toEuler().y, 0f)

  /** The angle of the rotation from this to q; atan2 keeps small angles precise, unlike acos. */
  fun isWithinAngle(q: Quaternion, angleRadians: Float): Boolean {
    val r = inverse() * q
    return 2f * atan2(sqrt(r.x * r.x + r.y * r.y + r.z * r.z), abs(r.w)) <= angleRadians
  }

  fun isWithinAngleDegrees(q: Quaternion, angleDegrees: Float): Boolean =
      isWithinAngle(q, Math.toRadians(angleDegrees.toDouble()).toFloat())

  companion object {
    /** Faces forward (+Z) along direction, keeping +X level (no roll). */
    fun lookRotation(direction: Vector3): Quaternion {
      val f = direction.normalize()
      return Quaternion(degrees(asin(-f.y.coerceIn(-1f, 1f))), degrees(atan2(f.x, f.z)), 0f)
    }

    /** Like lookRotation, but turns about Y only. */
    fun lookRotationAroundY(direction: Vector3): Quaternion =
        Quaternion(0f, degrees(atan2(direction.x, direction.z)), 0f)

    /** The shortest rotation that turns from toward to. */
    fun fromTwoVectors(from: Vector3, to: Vector3): Quaternion {
      val a = from.normalize()
      val b = to.normalize()
      val d = a.x * b.x + a.y * b.y + a.z * b.z
      if (d < -0.999999f) {
        // Opposite vectors: half a turn about any axis perpendicular to from.
        var axis = Vector3.Right.cross(a)
        if (axis.length() < 1e-6f) {
          axis = Vector3.Up.cross(a)
        }
        axis = axis.normalize()
        return Quaternion(0f, axis.x, axis.y, axis.z)
      }
      val c = a.cross(b)
      return Quaternion(1f + d, c.x, c.y, c.z).normalize()
    }

    /** m is a 3x3 rotation matrix indexed m[row][column]. */
    fun fromRotationMatrix(m: Array<FloatArray>): Quaternion {
      val trace = m[0][0] + m[1][1] + m[2][2]
      return if (trace > 0f) {
        val s = sqrt(trace + 1f) * 2f
        Quaternion(0.25f * s, (m[2][1] - m[1][2]) / s, (m[0][2] - m[2][0]) / s, (m[1][0] - m[0][1]) / s)
      } else if (m[0][0] > m[1][1] && m[0][0] > m[2][2]) {
        val s = sqrt(1f + m[0][0] - m[1][1] - m[2][2]) * 2f
        Quaternion((m[2][1] - m[1][2]) / s, 0.25f * s, (m[0][1] + m[1][0]) / s, (m[0][2] + m[2][0]) / s)
      } else if (m[1][1] > m[2][2]) {
        val s = sqrt(1f + m[1][1] - m[0][0] - m[2][2]) * 2f
        Quaternion((m[0][2] - m[2][0]) / s, (m[0][1] + m[1][0]) / s, 0.25f * s, (m[1][2] + m[2][1]) / s)
      } else {
        val s = sqrt(1f + m[2][2] - m[0][0] - m[1][1]) * 2f
        Quaternion((m[1][0] - m[0][1]) / s, (m[0][2] + m[2][0]) / s, (m[1][2] + m[2][1]) / s, 0.25f * s)
      }
    }

    private fun degrees(radians: Float): Float = Math.toDegrees(radians.toDouble()).toFloat()
  }
}
