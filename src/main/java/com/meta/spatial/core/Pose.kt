/*
 * Holds a rigid transform made of a translation t and a rotation quaternion q, built as
 * Quaternion(w, x, y, z) with identity as the default. The transform can be composed, applied to
 * points, inverted, interpolated, and read as forward, right and up axes. The rotation math
 * applies the conjugate of q, so q must be unit length to give a pure rotation; a non-unit q also
 * scales the result by its squared length. equals compares exactly, while isApproximatelyEqual
 * allows for float drift by applying a distance threshold and a degree threshold.
 */
package com.meta.spatial.core

@DoNotStrip
open class Pose(
    open var t: Vector3 = Vector3(0f, 0f, 0f),
    open var q: Quaternion = Quaternion(1f, 0f, 0f, 0f),
) {
  /**
   * Gives the pose that maps v to this * (p * v): the translation is this.q applied to p.t plus
   * this.t, and the rotation is this.q * p.q. For example, this = (t=(1,0,0), identity) and p =
   * (t=(0,2,0), identity) gives t=(1,2,0).
   */
  operator fun times(p: Pose): Pose {
    val q = this.q
    val t = this.t
    val pq = p.q
    val pt = p.t
    // Rotate p's translation by this rotation (q * v * q^-1), then offset by this translation.
    val ix = q.w * pt.x + q.y * pt.z - q.z * pt.y
    val iy = q.w * pt.y + q.z * pt.x - q.x * pt.z
    val iz = q.w * pt.z + q.x * pt.y - q.y * pt.x
    val iw = -q.x * pt.x - q.y * pt.y - q.z * pt.z
    val x = ix * q.w + iw * -q.x + iy * -q.z - iz * -q.y + t.x
    val y = iy * q.w + iw * -q.y + iz * -q.x - ix * -q.z + t.y
    val z = iz * q.w + iw * -q.z + ix * -q.y - iy * -q.x + t.z
    // Hamilton product this.q * p.q
    val quat =
        Quaternion(
            -q.x * pq.x - q.y * pq.y - q.z * pq.z + q.w * pq.w,
            q.x * pq.w + q.y * pq.z - q.z * pq.y + q.w * pq.x,
            -q.x * pq.z + q.y * pq.w + q.z * pq.x + q.w * pq.y,
            q.x * pq.y - q.y * pq.x + q.z * pq.w + q.w * pq.z,
        )
    return Pose(Vector3(x, y, z), quat)
  }

  /** Same as this * p: p is applied first, then this. */
  fun compose(p: Pose): Pose = this * p

  /**
   * Transforms a point, so the translation is always added and the result is not a pure direction.
   * For example, with identity q and t=(0,0,1), (1,0,0) becomes (1,0,1).
   */
  operator fun times(v: Vector3): Vector3 {
    val q = this.q
    val t = this.t
    // Rotate v by this rotation (q * v * q^-1), then offset by this translation.
    val ix = q.w * v.x + q.y * v.z - q.z * v.y
    val iy = q.w * v.y + q.z * v.x - q.x * v.z
    val iz = q.w * v.z + q.x * v.y - q.y * v.x
    val iw = -q.x * v.x - q.y * v.y - q.z * v.z
    val x = ix * q.w + iw * -q.x + iy * -q.z - iz * -q.y + t.x
    val y = iy * q.w + iw * -q.y + iz * -q.x - ix * -q.z + t.y
    val z = iz * q.w + iw * -q.z + ix * -q.y - iy * -q.x + t.z
    return Vector3(x, y, z)
  }

  /**
   * Inverts as rotation q⁻¹ and translation −(q⁻¹·t), so this * inverse() gives identity for a
   * unit q. For example, t=(1,0,0) with identity rotation inverts to t=(−1,0,0).
   */
  fun inverse(): Pose {
    val q = this.q.inverse()
    val t = -this.t
    // Rotate the negated translation by the inverse rotation.
    val ix = q.w * t.x + q.y * t.z - q.z * t.y
    val iy = q.w * t.y + q.z * t.x - q.x * t.z
    val iz = q.w * t.z + q.x * t.y - q.y * t.x
    val iw = -q.x * t.x - q.y * t.y - q.z * t.z
    val newT =
        Vector3(
            ix * q.w + iw * -q.x + iy * -q.z - iz * -q.y,
            iy * q.w + iw * -q.y + iz * -q.x - ix * -q.z,
            iz * q.w + iw * -q.z + ix * -q.y - iy * -q.x,
        )
    return Pose(newT, q)
  }

  fun lerp(dest: Pose, ratio: Float): Pose {
    return Pose(t.lerp(dest.t, ratio), q.slerp(dest.q, ratio))
  }

  /**
   * Doubled terms such as q.y*q.w + q.y*q.w equal 2yw; each axis is one column of q's rotation
   * matrix. For identity, forward is (0,0,1), right is (1,0,0) and up is (0,1,0).
   */
  fun forward(): Vector3 {
    return Vector3(
        q.y * q.w + q.x * q.z + q.x * q.z + q.y * q.w,
        -q.x * q.w + q.y * q.z + q.y * q.z - q.x * q.w,
        q.w * q.w + q.z * q.z - q.y * q.y - q.x * q.x,
    )
  }

  fun right(): Vector3 {
    return Vector3(
        q.x * q.x + q.w * q.w - q.z * q.z - q.y * q.y,
        q.z * q.w + q.x * q.y + q.x * q.y + q.z * q.w,
        -q.y * q.w + q.x * q.z - q.y * q.w + q.x * q.z,
    )
  }

  fun up(): Vector3 {
    return Vector3(
        -q.z * q.w + q.x * q.y - q.z * q.w + q.x * q.y,
        q.w * q.w + q.y * q.y - q.x * q.x - q.z * q.z,
        q.x * q.w + q.y * q.z + q.y * q.z + q.x * q.w,
    )
  }

  fun removePitchAndRoll(): Pose {
    // The result holds the same t instance as this pose, so mutating one translation affects both.
    return Pose(t, q.removePitchAndRoll())
  }

  override fun toString(): String {
    return "[${t} ${q}]"
  }

  /**
   * Exact float comparison: poses differing by rounding are unequal, so use isApproximatelyEqual
   * for tolerance checks.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) {
      return true
    }
    if (other !is Pose) {
      return false
    }
    return t == other.t && q == other.q
  }

  override fun hashCode(): Int {
    return 31 * t.hashCode() + q.hashCode()
  }

  /**
   * Lets callers destructure as val (t, q) = pose.
   */
  operator fun component1(): Vector3 {
    return t
  }

  operator fun component2(): Quaternion {
    return q
  }

  fun copy(): Pose {
    return Pose(t.copy(), q.copy())
  }

  fun isWithinDistance(other: Pose, distance: Float): Boolean {
    return t.isWithinDistance(other.t, distance)
  }

  fun isWithinAngle(other: Pose, angleRadians: Float): Boolean {
    return q.isWithinAngle(other.q, angleRadians)
  }

  fun isWithinAngleDegrees(other: Pose, angleDegrees: Float): Boolean {
    return q.isWithinAngleDegrees(other.q, angleDegrees)
  }

  fun isApproximatelyEqual(
      other: Pose,
      distanceThreshold: Float,
      angleDegreesThreshold: Float,
  ): Boolean {
    // Both position and rotation must fall within their thresholds.
    return isWithinDistance(other, distanceThreshold) && isWithinAngleDegrees(
        other,
        angleDegreesThreshold,
    )
  }
}
