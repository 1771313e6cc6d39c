/*
 * Casts a gravity-bent ray from a pose to find a teleport target, keeps only hits on entities with
 * SupportsLocomotion whose surface faces mostly upward, and can draw an arc line and a cursor to
 * that target. updateTarget is meant to be called repeatedly; each valid hit feeds
 * updateCursorPosition, whose smoothing state (cursorPosition, lastCursorUpdateNanos,
 * cursorVelocity) carries across calls. hideVisuals and any miss clear that state, so the next
 * valid hit snaps the cursor into place instead of sliding. The cursor mesh, cursor object and arc
 * line are created on first use and released by destroy. The companion's curve and smoothing
 * helpers are pure functions of their arguments.
 */
package com.meta.spatial.vr

import android.graphics.Color
import com.meta.spatial.core.Quaternion
import com.meta.spatial.core.Vector3
import com.meta.spatial.core.Vector4
import com.meta.spatial.runtime.BlendMode
import com.meta.spatial.runtime.DepthWrite
import com.meta.spatial.runtime.HitInfo
import com.meta.spatial.runtime.MaterialSidedness
import com.meta.spatial.runtime.Scene
import com.meta.spatial.runtime.SceneAudioAsset
import com.meta.spatial.runtime.SceneMaterial
import com.meta.spatial.runtime.SceneMaterialAttribute
import com.meta.spatial.runtime.SceneMaterialDataType
import com.meta.spatial.runtime.SceneMesh
import com.meta.spatial.runtime.SceneObject
import com.meta.spatial.runtime.SceneTexture
import com.meta.spatial.runtime.SortOrder
import com.meta.spatial.toolkit.LineMesh
import com.meta.spatial.toolkit.SupportsLocomotion
import com.meta.spatial.toolkit.Transform
import kotlin.math.pow

/**
 * clockNanos is read only to time cursor smoothing, so a test can supply a fixed or stepped clock.
 */
internal class LocomotionTeleporter(
    private val cursorName: String = "cursor",
    private val clockNanos: () -> Long = System::nanoTime,
) {
  /**
   * The sound is loaded on first access, which is the first teleport.
   */
  private val warpSound by lazy {
    SceneAudioAsset.loadLocalFile("data/common/audio/teleport.ogg")
  }

  /**
   * These three stay null until first shown and are set back to null by destroy, so a later show
   * creates them again.
   */
  private var cursor: SceneObject? = null
  private var cursorMesh: SceneMesh? = null
  private var arc: LineMesh? = null
  private var cursorPosition: Vector3? = null
  /**
   * A null here or in cursorPosition makes the next updateCursorPosition snap to its target.
   */
  private var lastCursorUpdateNanos: Long? = null
  private var cursorVelocity = Vector3(0f)

  fun updateTarget(scene: Scene, pose: Transform, showArcAndCursor: Boolean): HitInfo? {
    val rayOrigin = pose.transform * Vector3(0f, 0f, 0f)
    // Local +Z turned by the pose rotation with length ARC_MAX_SPEED (7.5) is the launch velocity
    // of the arc.
    val rayDirection = pose.transform.q * Vector3(0f, 0f, ARC_MAX_SPEED)
    // The scene query gets a fully transparent color; the visible arc is drawn separately by
    // showArc.
    val rayHit = scene.rayArcIntersectForDuration(rayOrigin, rayDirection, GRAVITY, ARC_STEPS, ARC_MAX_TIME, hiddenArcColor())
    // Only walkable, roughly horizontal surfaces are valid teleport targets.
    val hitInfo =
        rayHit?.takeIf {
          val entity = it.entity ?: return@takeIf false
          // 0.707 is about cos 45°, so with a unit normal, surfaces tilted more than about 45° are
          // rejected; a wall with normal.y = 0 fails.
          entity.hasComponent<SupportsLocomotion>() &&
              it.normal.y > MIN_TARGET_NORMAL_Y
        }

    // A target is still returned with visuals off, so a caller can teleport without showing the
    // arc.
    if (!showArcAndCursor) {
      hideVisuals()
      return hitInfo
    }

    if (hitInfo != null) {
      // The arc ends at the smoothed cursor rather than the raw hit, so the line and cursor stay
      // joined while the cursor catches up.
      val smoothedCursorPosition = updateCursorPosition(cursorTarget(hitInfo))
      showArc(scene, rayOrigin, rayDirection, smoothedCursorPosition)
      showCursor(scene, hitInfo, smoothedCursorPosition)
      return hitInfo
    }

    // A rejected hit ends the arc at its raw point; with no hit at all it ends at the free-fall
    // position after ARC_MAX_TIME, e.g. level aim from y = 1 gives 15 forward and y = 1 − 19.6 =
    // −18.6.
    showArc(scene, rayOrigin, rayDirection, rayHit?.point ?: ballisticEndpoint(rayOrigin, rayDirection))
    hideCursor()
    // Clearing motion here means a later valid hit starts from the target, not from a stale
    // position.
    resetCursorMotion()
    return null
  }

  fun teleport(scene: Scene, target: HitInfo) {
    hideVisuals()
    scene.playSound(warpSound, 0.5f)
    // Only the view position moves; its orientation is left as is.
    scene.setViewOrigin(target.point.x, target.point.y, target.point.z)
  }

  fun hideCursor() {
    cursor?.setIsVisible(false)
  }

  fun hideVisuals() {
    hideCursor()
    resetCursorMotion()
    arc?.clearPath()
    arc?.setVisible(false)
  }

  fun destroy() {
    hideVisuals()
    cursor?.destroy()
    cursor = null
    cursorMesh?.destroy()
    cursorMesh = null
    arc?.destroy()
    arc = null
  }

  private fun showCursor(scene: Scene, hitInfo: HitInfo, position: Vector3) {
    // The mesh is loaded once with a white unlit material and reused by every cursor object.
    if (cursorMesh == null) {
      cursorMesh = SceneMesh.loadLocalFile(
          CURSOR_ASSET_PATH,
          listOf(SceneMaterial(SceneTexture(Color.valueOf(Color.WHITE))).also { it.setUnlit(true) }),
      )
    }
    if (cursor == null) {
      cursor = SceneObject(scene, checkNotNull(cursorMesh), cursorName)
    }
    cursor?.setIsVisible(true)
    cursor?.setPosition(position)
    // Each call turns the cursor's up axis onto the surface normal and restores unit scale.
    cursor?.setRotationQuat(cursorRotation(hitInfo.normal))
    cursor?.setScale(Vector3(1f))
  }

  private fun showArc(scene: Scene, origin: Vector3, direction: Vector3, endpoint: Vector3) {
    val path = buildArcPoints(origin, direction, endpoint, ARC_SAMPLES)
    // A path with any NaN or infinite coordinate hides every visual instead of being handed to the
    // line mesh.
    if (path.any { it.x.isNaN() || it.y.isNaN() || it.z.isNaN() || it.x.isInfinite() || it.y.isInfinite() || it.z.isInfinite() }) {
      hideVisuals()
      return
    }
    // The line is created hidden and registered once; later calls only replace its path.
    val lineMesh =
        arc
            ?: LineMesh(
                createTeleportArcMaterial(),
                ARC_WIDTH,
                "teleport_arc",
            ).also {
              it.setVisible(false)
              it.create(scene)
              arc = it
            }
    lineMesh.setPath(path)
    lineMesh.update()
    lineMesh.setVisible(true)
  }

  /**
   * Translucent with no depth writes and both faces drawn; the color attribute starts as opaque
   * white.
   */
  private fun createTeleportArcMaterial(): SceneMaterial =
      SceneMaterial.custom(
              TELEPORT_ARC_SHADER,
              arrayOf(SceneMaterialAttribute("color", SceneMaterialDataType.Vector4)),
          )
          .apply {
            setSortOrder(SortOrder.TRANSLUCENT)
            setBlendMode(BlendMode.TRANSLUCENT)
            setDepthWrite(DepthWrite.DISABLE)
            setSidedness(MaterialSidedness.DOUBLE_SIDED)
            setAttribute("color", Vector4(1.0f, 1.0f, 1.0f, 1.0f))
          }

  private fun cursorTarget(hitInfo: HitInfo): Vector3 = hitInfo.point + hitInfo.normal * CURSOR_NORMAL_OFFSET

  private fun updateCursorPosition(target: Vector3): Vector3 {
    val nowNanos = clockNanos()
    val current = cursorPosition
    val previousNanos = lastCursorUpdateNanos
    val smoothed =
        if (current == null || previousNanos == null) {
          cursorVelocity = Vector3(0f)
          target
        } else {
          // Elapsed time is clamped to [0, 0.1] s, so a 0.5 s stall moves the cursor as if 0.1 s
          // passed, and a backward clock gives 0, which smoothDamp treats as no movement.
          val dt = ((nowNanos - previousNanos) / NANOS_PER_SECOND).toFloat().coerceIn(0f, MAX_DELTA_TIME)
          smoothDamp(
              current = current,
              target = target,
              currentVelocity = cursorVelocity,
              smoothTime = CURSOR_SMOOTH_TIME,
              maxSpeed = CURSOR_MAX_SMOOTH_SPEED,
              deltaTime = dt,
          ).also { cursorVelocity = it.velocity }.position
        }
    cursorPosition = smoothed
    lastCursorUpdateNanos = nowNanos
    return smoothed
  }

  private fun resetCursorMotion() {
    cursorPosition = null
    cursorVelocity = Vector3(0f)
    lastCursorUpdateNanos = null
  }

  private fun ballisticEndpoint(origin: Vector3, direction: Vector3): Vector3 =
      ballisticPoint(origin, direction, GRAVITY, ARC_MAX_TIME)

  companion object {
    private const val ARC_SAMPLES = 60
    private const val ARC_STEPS = 64
    private const val ARC_MAX_TIME = 2f
    private const val ARC_WIDTH = 0.0075f
    private const val ARC_MAX_SPEED = 7.5f
    // Keeping |y| below 1 keeps 1 − y² positive in arcControlPoint, so the −0.25 power stays
    // finite when aiming straight up or down.
    private const val MAX_PITCH_DOT = 0.9999f
    private const val CURSOR_NORMAL_OFFSET = 0.025f
    private const val MIN_TARGET_NORMAL_Y = 0.707f
    private const val CURSOR_SMOOTH_TIME = 0.07f
    // With CURSOR_SMOOTH_TIME this caps the distance smoothDamp chases in one call at 1000 × 0.07
    // = 70.
    private const val CURSOR_MAX_SMOOTH_SPEED = 1_000f
    private const val MAX_DELTA_TIME = 0.1f
    private const val NANOS_PER_SECOND = 1_000_000_000.0
    private val GRAVITY = Vector3(0f, -9.8f, 0f)
    private const val CURSOR_ASSET_PATH = "data/locomotion/mesh/LocomotionLocation.glb"
    private const val TELEPORT_ARC_SHADER = "data/shaders/teleportArc/teleportArc"

    private fun hiddenArcColor(): Color = Color.valueOf(0.0f, 0.0f, 0.0f, 0.0f)

    // The rotation maps world up onto the normal, so a flat floor gives no rotation.
    internal fun cursorRotation(normal: Vector3): Quaternion = Quaternion.fromTwoVectors(Vector3.up, normal)

    // Samples a quadratic Bezier curve from origin to endpoint.
    internal fun buildArcPoints(origin: Vector3, direction: Vector3, endpoint: Vector3, sampleCount: Int): List<Vector3> {
      // At least two samples keep the divisor sampleCount − 1 non-zero.
      require(sampleCount >= 2)
      val control = arcControlPoint(origin, direction, endpoint)
      return List(sampleCount) { index ->
        val t = index.toFloat() / (sampleCount - 1)
        val u = 1f - t
        origin * (u * u) + control * (u * 2f * t) + endpoint * (t * t)
      }
    }

    // Places the Bezier control point along the launch direction, further out for flatter launch angles.
    internal fun arcControlPoint(origin: Vector3, direction: Vector3, endpoint: Vector3): Vector3 {
      val heading = direction.normalize()
      val clampedY = heading.y.coerceIn(-MAX_PITCH_DOT, MAX_PITCH_DOT)
      // Level aim (y = 0) gives 1 − 0.5 = 0.5, y = 0.6 gives 0.64^−0.25 − 0.5 ≈ 0.618, and the
      // clamp limit 0.9999 gives about 7.91 times the straight distance.
      val controlDistance = (1f - (clampedY * clampedY)).pow(-0.25f) - 0.5f
      val directDistance = (endpoint - origin).length()
      return origin + heading * (directDistance * controlDistance)
    }

    // Constant-acceleration motion: position after time seconds from the given start velocity
    // under gravity.
    internal fun ballisticPoint(origin: Vector3, initialVelocity: Vector3, gravity: Vector3, time: Float): Vector3 =
        origin + initialVelocity * time + gravity * (0.5f * time * time)

    internal data class SmoothDampResult(val position: Vector3, val velocity: Vector3)

    // Critically damped spring toward the target that never overshoots it.
    internal fun smoothDamp(
        current: Vector3,
        target: Vector3,
        currentVelocity: Vector3,
        smoothTime: Float,
        maxSpeed: Float,
        deltaTime: Float,
    ): SmoothDampResult {
      // Zero or negative elapsed time returns the inputs unchanged.
      if (deltaTime <= 0f) return SmoothDampResult(current, currentVelocity)

      val safeSmoothTime = smoothTime.coerceAtLeast(0.0001f)
      val omega = 2f / safeSmoothTime
      val x = omega * deltaTime
      // This polynomial approximates e^−x; with smoothTime 0.07 and dt 1/72, x ≈ 0.397 and the
      // result ≈ 0.672, matching e^−0.397.
      val exponential = 1f / (x + 1f + 0.48f * x * x + 0.235f * x * x * x)

      var delta = current - target
      // When the gap exceeds maxSpeed × smoothTime it is scaled down to that length, and
      // adjustedTarget then lies on the way to the real target.
      val maxDelta = maxSpeed * safeSmoothTime
      val deltaLength = delta.length()
      if (deltaLength > maxDelta) {
        delta *= maxDelta / deltaLength
      }

      val adjustedTarget = current - delta
      val temp = (currentVelocity + delta * omega) * deltaTime
      var adjustedVelocity = (currentVelocity - temp * omega) * exponential
      var adjustedPosition = adjustedTarget + (delta + temp) * exponential

      val originalMinusCurrent = target - current
      val outputMinusOriginal = adjustedPosition - target
      // A positive dot product means the new position has passed the target, so it is snapped onto
      // the target with zero velocity to prevent overshoot.
      if (originalMinusCurrent.x * outputMinusOriginal.x +
          originalMinusCurrent.y * outputMinusOriginal.y +
          originalMinusCurrent.z * outputMinusOriginal.z > 0f
      ) {
        adjustedPosition = target
        adjustedVelocity = Vector3(0f)
      }

      return SmoothDampResult(adjustedPosition, adjustedVelocity)
    }
  }
}
