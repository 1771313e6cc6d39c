package com.meta.spatial.isdk

import com.meta.spatial.core.Vector2
import com.meta.spatial.core.Vector3
import kotlin.math.abs
import kotlin.math.exp

/** Small math helpers of the interaction systems. */
internal object MathUtils {
  fun lerp(a: Float, b: Float, t: Float): Float = a + (b - a) * t

  /** The geometry of dragging a panel corner, used by [IsdkResizeSystem]. */
  object Resize {
    /**
     * Where the ray meets the plane through [planePoint] with [planeNormal], or null when the ray
     * runs parallel to the plane or points away from it.
     */
    fun projectRayOntoPlane(
        origin: Vector3,
        direction: Vector3,
        planePoint: Vector3,
        planeNormal: Vector3,
    ): Vector3? {
      val denom =
          direction.x * planeNormal.x + direction.y * planeNormal.y + direction.z * planeNormal.z
      if (abs(denom) < 1e-6f) {
        return null
      }
      val t =
          ((planePoint.x - origin.x) * planeNormal.x +
              (planePoint.y - origin.y) * planeNormal.y +
              (planePoint.z - origin.z) * planeNormal.z) / denom
      if (t < 0f) {
        return null
      }
      return origin + direction * t
    }

    /**
     * The size in meters that the cursor asks for. The panel keeps its center, so moving a corner
     * outwards by d grows that side by 2d (times [sensitivity]). With [preserveAspectRatio] the
     * axis that changed most relative to its size decides the factor for both.
     */
    fun calculateTargetDimensions(
        cursorDeltaLocal: Vector3,
        corner: HandleSegmentType,
        sensitivity: Float,
        baseDimensions: Vector2,
        startScale: Vector3,
        preserveAspectRatio: Boolean,
    ): Vector2 {
      val signX =
          when (corner) {
            HandleSegmentType.TOP_LEFT,
            HandleSegmentType.BOTTOM_LEFT -> -1f
            HandleSegmentType.TOP_RIGHT,
            HandleSegmentType.BOTTOM_RIGHT -> 1f
            else -> 0f
          }
      val signY =
          when (corner) {
            HandleSegmentType.TOP_LEFT,
            HandleSegmentType.TOP_RIGHT -> 1f
            HandleSegmentType.BOTTOM_LEFT,
            HandleSegmentType.BOTTOM_RIGHT -> -1f
            else -> 0f
          }
      val startWidth = baseDimensions.x * startScale.x
      val startHeight = baseDimensions.y * startScale.y
      val width = startWidth + 2f * signX * cursorDeltaLocal.x * sensitivity
      val height = startHeight + 2f * signY * cursorDeltaLocal.y * sensitivity
      if (!preserveAspectRatio || startWidth <= 0f || startHeight <= 0f) {
        return Vector2(width, height)
      }
      val factorX = width / startWidth
      val factorY = height / startHeight
      val factor = if (abs(factorX - 1f) >= abs(factorY - 1f)) factorX else factorY
      return Vector2(startWidth * factor, startHeight * factor)
    }

    /**
     * Keeps [target] within [min]..[max]. With an [aspectRatio] both axes shrink or grow by one
     * factor of [baseDimensions], so the ratio survives the clamp.
     */
    fun clampDimensionsToBounds(
        target: Vector2,
        min: Vector2,
        max: Vector2,
        aspectRatio: Float?,
        baseDimensions: Vector2,
    ): Vector2 {
      if (aspectRatio == null || baseDimensions.x <= 0f || baseDimensions.y <= 0f) {
        return Vector2(target.x.coerceIn(min.x, max.x), target.y.coerceIn(min.y, max.y))
      }
      val minFactor = maxOf(min.x / baseDimensions.x, min.y / baseDimensions.y)
      val maxFactor = minOf(max.x / baseDimensions.x, max.y / baseDimensions.y)
      val factor = (target.x / baseDimensions.x).coerceIn(minFactor, maxOf(minFactor, maxFactor))
      return Vector2(baseDimensions.x * factor, baseDimensions.x * factor / aspectRatio)
    }

    /**
     * Moves [current] towards [target] by exponential decay: after [deltaTime] seconds the
     * remaining gap is exp(-[decayCoefficient] * [deltaTime]) of what it was.
     */
    fun applySmoothingToDimensions(
        target: Vector2,
        current: Vector2,
        deltaTime: Float,
        decayCoefficient: Float,
    ): Vector2 {
      val t = 1f - exp(-decayCoefficient * deltaTime)
      return Vector2(lerp(current.x, target.x, t), lerp(current.y, target.y, t))
    }

    /** The scale that shows a panel of [baseDimensions] at [dimensions]. */
    fun calculateScaleFromDimensions(
        dimensions: Vector2,
        baseDimensions: Vector2,
        zScale: Float,
        preserveAspectRatio: Boolean,
    ): Vector3 {
      val scaleX = dimensions.x / baseDimensions.x
      val scaleY = if (preserveAspectRatio) scaleX else dimensions.y / baseDimensions.y
      return Vector3(scaleX, scaleY, zScale)
    }
  }
}
