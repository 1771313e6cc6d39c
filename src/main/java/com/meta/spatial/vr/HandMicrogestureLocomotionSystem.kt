/*
 * Each frame, this system reads the local avatar's two hand entities and turns each hand's
 * microgesture bits into a small set of gesture flags. It then runs a state machine over which
 * hand is active. While the active hand holds a fist, swipes turn the view or move the view
 * origin, and that hand's transform re-aims the teleporter. A thumb tap with the fist jumps to the
 * last valid hit. The active hand and the last target carry over between frames; exitLocomotion
 * clears both, and while the system is disabled it does so on every frame.
 */
package com.meta.spatial.vr

import android.util.Log

import com.meta.spatial.core.Entity
import com.meta.spatial.core.GetComponentException
import com.meta.spatial.core.Hand
import com.meta.spatial.core.SystemBase
import com.meta.spatial.core.Vector3
import com.meta.spatial.runtime.HitInfo
import com.meta.spatial.runtime.MicrogestureBits
import com.meta.spatial.toolkit.Microgestures
import com.meta.spatial.toolkit.PlayerBodyAttachmentSystem
import com.meta.spatial.toolkit.Transform

/**
 * Hand locomotion driven by thumb microgestures.
 *
 * A thumb tap selects the active hand; a tap on the other hand switches to it. While the active
 * hand makes a fist, thumb swipes left/right pivot the view and swipes forward/back step along the
 * viewer's horizontal facing. A tap with the fist teleports to the target aimed at with the active
 * hand's transform. Releasing the fist leaves locomotion.
 */
public class HandMicrogestureLocomotionSystem(
    val pivotDegrees: Float = 45f,
    val stepDistanceMeters: Float = 0.5f,
) : SystemBase() {
  /**
   * One frame's gesture flags for one hand; all-false defaults stand for a hand that is missing or
   * unreadable, so such a hand never selects, navigates or teleports.
   */
  private data class HandGestureState(
      val tap: Boolean = false,
      val swipeLeft: Boolean = false,
      val swipeRight: Boolean = false,
      val swipeForward: Boolean = false,
      val swipeBack: Boolean = false,
      val isFist: Boolean = false,
  )

  private data class HandEntities(
      val left: Entity?,
      val right: Entity?,
  )

  /**
   * Null means idle, and only a thumb tap moves the system out of idle.
   */
  private var activeHand: Hand? = null
  /**
   * Cleared whenever locomotion ends or no hand is usable, so a stale hit from an earlier frame is
   * never teleported to.
   */
  private var lastValidTarget: HitInfo? = null
  private var enabled = true

  private var teleporter = LocomotionTeleporter()

  override fun execute() {
    if (!enabled) {
      exitLocomotion()
      lastValidTarget = null
      return
    }

    val hands = readHands()
    val leftGestures = hands.left?.let { readGestureState(Hand.LEFT, it) } ?: HandGestureState()
    val rightGestures = hands.right?.let { readGestureState(Hand.RIGHT, it) } ?: HandGestureState()

    var confirmTeleport = false
    // When idle, a tap only selects a hand and never confirms a teleport; if both hands tap in the
    // same frame, the left hand wins.
    when (activeHand) {
      null -> {
        activeHand =
            when {
              leftGestures.tap -> Hand.LEFT
              rightGestures.tap -> Hand.RIGHT
              else -> null
            }
      }
      Hand.LEFT -> {
        when {
          // A tap on the other hand switches hands in that frame without navigating or
          // teleporting, and the new hand's aim overwrites the target further down.
          rightGestures.tap -> activeHand = Hand.RIGHT
          // A tap together with the fist runs any swipe first and then confirms the teleport;
          // without a fist, the next frame leaves locomotion.
          leftGestures.isFist -> {
            applyNavigationGesture(leftGestures)
            confirmTeleport = leftGestures.tap
          }
          else -> exitLocomotion()
        }
      }
      Hand.RIGHT -> {
        when {
          leftGestures.tap -> activeHand = Hand.LEFT
          rightGestures.isFist -> {
            applyNavigationGesture(rightGestures)
            confirmTeleport = rightGestures.tap
          }
          else -> exitLocomotion()
        }
      }
    }

    // A selected hand whose entity is absent or nullEntity cannot aim, so locomotion ends.
    val activeHandEntity = getActiveHandEntity(hands)
    if (activeHand != null && activeHandEntity == null) {
      exitLocomotion()
    }

    // Leave locomotion when the active hand no longer reports microgestures.
    if (activeHandEntity != null && !activeHandEntity.hasComponent<Microgestures>()) {
      exitLocomotion()
    }

    // This covers both idle and a hand lost above, so no target survives a frame without aiming.
    if (activeHand == null || activeHandEntity == null) {
      lastValidTarget = null
      return
    }

    // The target is refreshed before confirming, so the teleport uses this frame's aim.
    updateTeleportTarget(activeHandEntity)
    if (confirmTeleport) {
      teleportToLastValidTarget()
    }
  }

  public fun enableHandLocomotion(enabled: Boolean) {
    this.enabled = enabled
    // Exits even when enabling, so toggling always starts from idle with visuals hidden.
    exitLocomotion()
  }

  public fun areHandsInUse(): Boolean = enabled && activeHand != null

  internal fun setTeleporter(teleporter: LocomotionTeleporter) {
    this.teleporter = teleporter
  }

  private fun readHands(): HandEntities {
    val playerBodyAttachment = systemManager.tryFindSystem<PlayerBodyAttachmentSystem>()
    val localAvatarBody = playerBodyAttachment?.tryGetLocalPlayerAvatarBody()
    val hands =
        HandEntities(
            left = localAvatarBody?.leftHand,
            right = localAvatarBody?.rightHand,
        )
    // The hand entities are copied out before the body object is recycled.
    localAvatarBody?.recycle()
    return hands
  }

  private fun getActiveHandEntity(hands: HandEntities): Entity? {
    val entity =
        when (activeHand) {
          Hand.LEFT -> hands.left
          Hand.RIGHT -> hands.right
          null -> null
        }
    // nullEntity is treated the same as a missing hand.
    return if (entity == null || entity == Entity.nullEntity()) {
      null
    } else {
      entity
    }
  }

  private fun readGestureState(hand: Hand, handEntity: Entity): HandGestureState {
    if (handEntity == Entity.nullEntity()) {
      return HandGestureState()
    }

    val microgestures = tryReadMicrogestures(handEntity) ?: return HandGestureState()
    // A bit counts only when it is both set and changed this frame, which is its rising edge:
    // state 0b0110 and changed 0b0011 give 0b0010, so a held gesture fires once.
    val changed = microgestures.microgestureState and microgestures.changedMicrogestures
    val isFist = microgestures.isFist
    // Recycled only after isFist and the bit masks have been copied out.
    microgestures.recycle()

    return when (hand) {
      Hand.LEFT ->
          HandGestureState(
              tap = changed.hasGesture(MicrogestureBits.leftMicrogestureTapThumb),
              swipeLeft = changed.hasGesture(MicrogestureBits.leftMicrogestureSwipeLeft),
              swipeRight = changed.hasGesture(MicrogestureBits.leftMicrogestureSwipeRight),
              swipeForward = changed.hasGesture(MicrogestureBits.leftMicrogestureSwipeForward),
              swipeBack = changed.hasGesture(MicrogestureBits.leftMicrogestureSwipeBack),
              isFist = isFist,
          )
      Hand.RIGHT ->
          HandGestureState(
              tap = changed.hasGesture(MicrogestureBits.rightMicrogestureTapThumb),
              swipeLeft = changed.hasGesture(MicrogestureBits.rightMicrogestureSwipeLeft),
              swipeRight = changed.hasGesture(MicrogestureBits.rightMicrogestureSwipeRight),
              swipeForward = changed.hasGesture(MicrogestureBits.rightMicrogestureSwipeForward),
              swipeBack = changed.hasGesture(MicrogestureBits.rightMicrogestureSwipeBack),
              isFist = isFist,
          )
    }
  }

  private fun tryReadMicrogestures(hand: Entity): Microgestures? {
    // Checking first avoids an exception when the component is simply absent; a component that is
    // present but unreadable throws, and that case is logged and skipped.
    if (!hand.hasComponent<Microgestures>()) {
      return null
    }
    return try {
      hand.getComponent<Microgestures>()
    } catch (e: GetComponentException) {
      Log.w(TAG, "Skipping hand locomotion: Microgestures for hand ${hand.id} is partial", e)
      null
    }
  }

  private fun updateTeleportTarget(hand: Entity) {
    val transform = tryReadTransform(hand)
    if (transform == null) {
      teleporter.hideVisuals()
      lastValidTarget = null
      return
    }

    lastValidTarget = teleporter.updateTarget(scene, transform, true)
    // Recycled only after updateTarget has finished using the transform.
    transform.recycle()
  }

  private fun tryReadTransform(hand: Entity): Transform? {
    if (!hand.hasComponent<Transform>()) {
      return null
    }
    return try {
      hand.getComponent<Transform>()
    } catch (e: GetComponentException) {
      Log.w(TAG, "Skipping hand locomotion: Transform for hand ${hand.id} is partial", e)
      null
    }
  }

  private fun teleportToLastValidTarget() {
    // With no valid hit, a confirming tap does nothing.
    val hit = lastValidTarget ?: return
    teleporter.teleport(scene, hit)
  }

  private fun pivot(degrees: Float) {
    scene.updateViewOrigin(0f, degrees)
  }

  private fun step(distanceMeters: Float) {
    // With the identity quaternion, forward comes out unchanged. Dropping y means that looking
    // downward still steps level along the ground.
    val orientation = scene.getViewerPose().q
    val forwardAxis = Vector3.forward
    val qx = orientation.x
    val qy = orientation.y
    val qz = orientation.z
    val qw = orientation.w
    val vx = forwardAxis.x
    val vy = forwardAxis.y
    val vz = forwardAxis.z

    // Rotate the forward axis by the viewer orientation (q * v * q^-1).
    val ix = qw * vx + qy * vz - qz * vy
    val iy = qw * vy + qz * vx - qx * vz
    val iz = qw * vz + qx * vy - qy * vx
    // The second product multiplies by the conjugate (-qx, -qy, -qz, qw), which finishes q * v *
    // q^-1 for a unit quaternion.
    val iw = vx * -qx - vy * qy - vz * qz
    val forward =
        Vector3(
            ix * qw + iw * -qx + iy * -qz - iz * -qy,
            iy * qw + iw * -qy + iz * -qx - ix * -qz,
            iz * qw + iw * -qz + ix * -qy - iy * -qx,
        )
    val horizontalForward = Vector3(forward.x, 0f, forward.z)

    // Looking almost straight up or down leaves a near-zero horizontal vector that cannot be
    // normalized, so the step is skipped.
    if (horizontalForward.length() < MIN_FORWARD_LENGTH) {
      return
    }

    val moveDirection = horizontalForward.normalize()
    val viewOrigin = scene.getViewOrigin()
    // Height and scene rotation are kept; a negative distance steps backward along the same
    // direction.
    scene.setViewOrigin(
        viewOrigin.x + (moveDirection.x * distanceMeters),
        viewOrigin.y,
        viewOrigin.z + (moveDirection.z * distanceMeters),
        scene.getViewSceneRotation(),
    )
  }

  private fun applyNavigationGesture(gestures: HandGestureState) {
    // Only the first matching swipe acts in a frame, in the order left, right, forward, back.
    when {
      gestures.swipeLeft -> pivot(-pivotDegrees)
      gestures.swipeRight -> pivot(pivotDegrees)
      gestures.swipeForward -> step(stepDistanceMeters)
      gestures.swipeBack -> step(-stepDistanceMeters)
    }
  }

  private fun exitLocomotion() {
    val wasActive = activeHand != null
    activeHand = null
    lastValidTarget = null
    // Visuals are hidden only on a real transition, so idle or disabled frames do not call
    // hideVisuals repeatedly.
    if (wasActive) {
      teleporter.hideVisuals()
    }
  }

  /**
   * True if any bit of the mask is set.
   */
  private infix fun Int.hasGesture(bits: Int): Boolean = (this and bits) != 0

  companion object {
    private const val MIN_FORWARD_LENGTH = 0.0001f
    private const val TAG = "HandMicrogestureLocomotionSystem"
  }
}
