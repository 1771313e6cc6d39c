/*
 * resetFollowable re-aims the stored Followable offset at where the entity now sits in its
 * target's local space. It keeps the offset's length and rotation, clamps its elevation, and
 * writes the component back. clampYAngle, which FollowableSystem also uses, limits a vector's
 * elevation angle while keeping its length and horizontal direction.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.Entity
import com.meta.spatial.core.Pose
import com.meta.spatial.core.Vector3

/**
 * Resets the direction of the Followable offset based on the current entity and target positions,
 * keeping the offset distance.
 *
 * @param followable The entity with the Followable component.
 * @param isActive Whether the Followable should be set to active.
 */
fun resetFollowable(followable: Entity, isActive: Boolean = true) {
  val followableComp = followable.getComponent<Followable>()
  // With no target, or a target lacking Transform, the function returns before touching active, so
  // isActive is ignored in those cases.
  if (followableComp.target == Entity.nullEntity()) {
    followableComp.recycle()
    return
  }

  if (!followableComp.target.has<Transform>()) {
    followableComp.recycle()
    return
  }

  // The change is only stored on this instance; the setComponent call below persists it together
  // with the new offset.
  followableComp.active = isActive

  val entityWorldPose = followable.getAbsoluteTransform()
  val targetWorldPose = followableComp.target.getAbsoluteTransform()

  // Calculate the relative pose of the entity in the target's local space
  val entityRelativePose = targetWorldPose.inverse() * entityWorldPose

  // Normalize the relative position to get the direction for the offset
  val normalizedMetricRelativePos = entityRelativePose.t.normalize()

  // Keep the current offset distance along the new direction
  val currentDistance = followableComp.offset.t.length()
  // The direction times the previous offset length; for example, a relative position of (3,0,4)
  // normalizes to (0.6,0,0.8), and a length of 2 gives (1.2,0,1.6).
  val newNormalizedOffsetPos =
      Vector3(
          normalizedMetricRelativePos.x * currentDistance,
          normalizedMetricRelativePos.y * currentDistance,
          normalizedMetricRelativePos.z * currentDistance,
      )
  followableComp.offset =
      Pose(
          clampYAngle(newNormalizedOffsetPos, followableComp.minAngle, followableComp.maxAngle),
          followableComp.offset.q,
      )

  // Required because the edits were made on a fetched instance; recycling comes only after it.
  followable.setComponent(followableComp)
  followableComp.recycle()
}

/**
 * Clamps the Y-angle of a Vector3 in spherical coordinates. The input vector's magnitude (radial
 * distance) is preserved, but its Y-coordinate is adjusted to fit within the specified angle range.
 *
 * @param vector The vector to clamp.
 * @param minAngleDegrees The minimum allowed elevation angle in degrees.
 * @param maxAngleDegrees The maximum allowed elevation angle in degrees.
 * @return A new Vector3 with the clamped Y-angle.
 */
internal fun clampYAngle(
    vector: Vector3,
    minAngleDegrees: Float,
    maxAngleDegrees: Float,
): Vector3 {
  val radius = vector.length()
  // A zero-length input returns the zero vector before asin would divide by zero.
  if (radius == 0f) return Vector3(0f, 0f, 0f)

  // Calculate the current Y-angle (elevation)
  val currentPhi = kotlin.math.asin(vector.y / radius)

  // Convert clamp angles from degrees to radians
  val minPhi = Math.toRadians(minAngleDegrees.toDouble()).toFloat()
  // The clamp evaluates to max(minPhi, min(maxPhi, phi)), so if min exceeds max the result is
  // always minPhi.
  val maxPhi = Math.toRadians(maxAngleDegrees.toDouble()).toFloat()

  // Clamp the angle
  val clampedPhi = kotlin.math.max(minPhi, kotlin.math.min(maxPhi, currentPhi))

  // Convert back to Cartesian coordinates
  val sinPhi = kotlin.math.sin(clampedPhi)
  val radiusCosPhi = radius * kotlin.math.cos(clampedPhi)

  // Reconstruct the vector, preserving the horizontal angle (theta)
  val theta = kotlin.math.atan2(vector.z, vector.x)
  // When x and z are both 0 (straight up or down), atan2 gives 0, so a clamped result points along
  // +x.
  val costheta = kotlin.math.cos(theta)
  val sintheta = kotlin.math.sin(theta)

  // The length stays equal to radius; for example, (1,1,0) at 45° clamped to 30° gives (1.225,
  // 0.707, 0), still √2 long.
  return Vector3(
      x = radiusCosPhi * costheta,
      y = radius * sinPhi,
      z = radiusCosPhi * sintheta,
  )
}
