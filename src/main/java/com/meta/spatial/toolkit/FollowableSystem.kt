/*
 * Moves every entity that has both Followable and Transform toward a pose derived from its target,
 * once per tick. execute measures the seconds since the previous tick, which are stored in
 * lastTime and capped. It skips inactive entries, entries with no target and entries whose target
 * lacks Transform. It hands the rest to updatePosition. That method builds a desired world
 * rotation and position, eases the current world pose toward them, and writes the result back as a
 * local Transform relative to any TransformParent. Every fetched component is recycled on every
 * path.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.Entity
import com.meta.spatial.core.Pose
import com.meta.spatial.core.Quaternion
import com.meta.spatial.core.Query
import com.meta.spatial.core.SystemBase
import com.meta.spatial.core.Vector3
import kotlin.math.pow

/**
 * The system responsible for moving entities that have both [Followable] and [Transform] components.
 */
internal class FollowableSystem() : SystemBase() {

  // Store the last execution time to calculate dt
  private var lastTime: Long = System.currentTimeMillis()

  /**
   * Rescales a per-frame convergence fraction defined at 60 Hz to the actual dt with 1 - (1 -
   * c)^(dt / frame). For example, dt = 1/30 gives scale 2, so c = 0.15 becomes 1 - 0.85² = 0.2775,
   * while dt = 0 gives 0 and no movement.
   */
  private fun smoothOver(dt: Float, convergenceFraction: Float): Float {
    val scale = dt / 0.016666667f // Assuming a baseline tick rate of 60Hz
    return 1f - (1.0 - convergenceFraction).pow(scale.toDouble()).toFloat()
  }

  override fun execute() {
    // Calculate delta time (dt) for framerate independence
    val currentTime = System.currentTimeMillis()
    // A stall of 500 ms yields 0.1 rather than 0.5, so the lerp fraction stays bounded. On the
    // first tick dt counts from construction of the system.
    val dt = ((currentTime - lastTime) / 1000.0f).coerceAtMost(0.1f) // Cap dt to prevent large jumps

    // Each early exit below recycles the component before continuing, so no fetched instance is
    // left unrecycled.
    for (followable in Query.where { has(Followable.id, Transform.id) }.eval()) {
      val followableComp = followable.getComponent<Followable>()
      if (!followableComp.active) {
        followableComp.recycle()
        continue
      }

      if (followableComp.target == Entity.nullEntity()) {
        followableComp.recycle()
        continue
      }

      if (!followableComp.target.has<Transform>()) {
        followableComp.recycle()
        continue
      }

      updatePosition(followable, followableComp, dt) // Pass dt to updatePosition
    }
    // Updated only after the loop, so every entity in one tick shares the same dt.
    lastTime = currentTime // Update last execution time
  }

  private fun updatePosition(followable: Entity, followableComp: Followable, dt: Float) {
    val currentWorldPose = followable.getAbsoluteTransform()
    val targetWorldPose = followableComp.target.getAbsoluteTransform()

    // Calculate desired world rotation based on follow type
    val desiredWorldQuaternion =
        when (followableComp.type) {
          // The look rotation toward the target is multiplied on the right by the offset rotation,
          // so the offset is applied in the facing frame.
          FollowableType.FACE -> {
            // Face the target directly, considering initial rotation offset
            val vectorFromCurrentToTarget = (targetWorldPose.t - currentWorldPose.t).normalize()
            val faceTargetRot = Quaternion.lookRotation(vectorFromCurrentToTarget)
            val normalizedOffsetRot = followableComp.offset.q.normalize()
            faceTargetRot * normalizedOffsetRot
          }

          // Same composition as FACE, but the base rotation comes from lookRotationAroundY.
          FollowableType.PIVOT_Y -> {
            // Pivot around Y, considering initial rotation offset
            val vectorFromCurrentToTarget = (targetWorldPose.t - currentWorldPose.t).normalize()
            val pivotTargetRot = Quaternion.lookRotationAroundY(vectorFromCurrentToTarget)
            val normalizedOffsetRot = followableComp.offset.q.normalize()
            pivotTargetRot * normalizedOffsetRot
          }
        }

    // --- Position Calculation with Clamping ---

    // 1. Rotate the stored offset by the target's world orientation
    val rotatedOffset = targetWorldPose.q * followableComp.offset.t

    // 2. Clamp the Y-angle
    val clampedSpherical =
        clampYAngle(
            rotatedOffset,
            followableComp.minAngle,
            followableComp.maxAngle,
        )

    // 3. Project back into world space
    val desiredWorldPosition = targetWorldPose.t + clampedSpherical

    // --- Movement Logic (Tolerance and Lerping) ---

    val distanceToDesired = currentWorldPose.t.distanceTo(desiredWorldPosition)
    val finalDesiredPosition: Vector3

    // Outside tolerance the goal is the point on a sphere of radius tolerance around the desired
    // position, on the side facing the entity. With distance 2 and tolerance 0.5, the scale is
    // 0.25 and the goal lies 0.5 from desired. Inside tolerance the position goal is the current
    // position, but the rotation still eases.
    if (distanceToDesired > followableComp.tolerance) {
      // Outside tolerance, calculate position on the sphere
      val vectorToDesired = desiredWorldPosition - currentWorldPose.t
      val vectorFromDesiredToCurrent = -vectorToDesired
      val scaledVector =
          vectorFromDesiredToCurrent * (followableComp.tolerance / distanceToDesired)
      finalDesiredPosition = desiredWorldPosition + scaledVector
    } else {
      // Within tolerance, just maintain the current position
      finalDesiredPosition = currentWorldPose.t
    }

    // Create the target world pose with the final position and desired rotation
    val finalDesiredWorldPose = Pose(finalDesiredPosition, desiredWorldQuaternion)

    // With speed 1 at 60 Hz, each tick closes 15% of the remaining gap in both position and
    // rotation.
    val finalWorldPose =
        currentWorldPose.lerp(finalDesiredWorldPose, smoothOver(dt, .15f) * followableComp.speed)

    // --- End Movement Logic ---

    // --- Set Final Local Pose (Considering Parent Transform) ---

    val nextLocalPose: Pose
    // The local pose is inverse(parentWorld) * world, so the entity's absolute transform equals
    // finalWorldPose given the parent's current pose.
    if (followable.has<TransformParent>()) {
      val transformParent = followable.getComponent<TransformParent>()
      val parentEntity = transformParent.entity
      // Get the parent's final world pose (using its current actual pose)
      val parentWorldPose = parentEntity.getAbsoluteTransform()
      // Calculate the inverse of the parent's world pose
      val inverseParentWorldPose = parentWorldPose.inverse()
      // desiredNextLocalPose = inverse(parentNextWorldPose) * desiredNextWorldPose
      nextLocalPose = inverseParentWorldPose * finalWorldPose
      transformParent.recycle()
    } else {
      // If no parent, the next local pose is the next world pose
      nextLocalPose = finalWorldPose
    }

    // Update the Transform component with the final calculated local pose
    followable.setComponent(Transform(nextLocalPose))
    // The Followable is only read here and is never written back, so recycling it is the last
    // step.
    followableComp.recycle()
  }
}

/*
 * resetFollowable re-aims the stored Followable offset at where the entity now sits in its
 * target's local space. It keeps the offset's length and rotation, clamps its elevation, and
 * writes the component back. clampYAngle, which FollowableSystem also uses, limits a vector's
 * elevation angle while keeping its length and horizontal direction.
 */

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
  val newOffsetPos = normalizedMetricRelativePos * currentDistance
  followableComp.offset =
      Pose(
          clampYAngle(newOffsetPos, followableComp.minAngle, followableComp.maxAngle),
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
