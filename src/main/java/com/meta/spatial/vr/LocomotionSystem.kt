package com.meta.spatial.vr

import android.util.Log
import com.meta.spatial.core.Entity
import com.meta.spatial.core.GetComponentException
import com.meta.spatial.core.SystemBase
import com.meta.spatial.core.SystemDependencies
import com.meta.spatial.core.SystemDependencyConfig
import com.meta.spatial.isdk.IsdkSystem
import com.meta.spatial.runtime.ButtonBits
import com.meta.spatial.runtime.HitInfo
import com.meta.spatial.toolkit.Controller
import com.meta.spatial.toolkit.PlayerBodyAttachmentSystem
import com.meta.spatial.toolkit.Transform

/**
 * System for handling locomotion in the scene. This system is responsible for teleporting the
 * player to a new location when the user presses a button on the controller. This system also
 * handles rotating the player in the scene when the user presses the left or right thumb.
 *
 * @property locomotionControls The controls that can be used to locomote.
 * @property canCallbacksConsumeLeftRightInput If true, the left and right thumb buttons will be
 *   disabled if the controller input result is true. If false, the left and right thumb buttons
 *   result values are ignored and the system will always handle the input (Rotating/Teleporting
 *   Player)
 */
class LocomotionSystem(
    val locomotionControls: LocomotionControls = LocomotionControls.Right,
    val canCallbacksConsumeLeftRightInput: Boolean = true,
) : SystemBase() {

  /** Constants for the LocomotionSystem */
  companion object {
    private const val TAG = "LocomotionSystem"
  }

  /** The current state of the locomotion system */
  var locomoteState: LocomoteState = LocomoteState.None

  /** The teleporter used to teleport the player to a new location */
  internal var teleporter: LocomotionTeleporter = LocomotionTeleporter()
  /**
   * Per-hand flag set by input callbacks; an entity with no entry counts as false.
   */
  private val controllerInputResultMap = mutableMapOf<Entity, Boolean>()

  /**
   * Returns true if the locomotion system is in use.
   *
   * @return True if the locomotion system is in use
   */
  fun areControllersInUse(): Boolean =
      locomoteState != LocomoteState.None && locomoteState != LocomoteState.Disabled

  /**
   * Returns the result of the controller input for the given hand.
   *
   * @param entity The hand entity
   * @return True if the controller input is true for the given hand
   */
  fun getControllerInputResult(entity: Entity): Boolean {
    return controllerInputResultMap[entity] ?: false
  }

  /**
   * Sets the result of the controller input for the given hand.
   *
   * @param entity The hand entity
   * @param value The value to set the controller input result to
   */
  fun setControllerInputResult(entity: Entity, value: Boolean) {
    controllerInputResultMap[entity] = value
  }

  override fun execute() {
    // The right hand is checked first, so when both hands are enabled and the right hand handles
    // input, the left hand is not evaluated that frame.
    if (locomotionControls == LocomotionControls.LeftAndRight ||
        locomotionControls == LocomotionControls.Right) {
      if (evalHandState(LocomotionControls.Right)) {
        // Consumed flags are cleared every frame, so a callback must set its result again on each
        // frame it wants to hold the input.
        resetControllerInputResult()
        return
      }
    }
    if (locomotionControls == LocomotionControls.LeftAndRight ||
        locomotionControls == LocomotionControls.Left) {
      if (evalHandState(LocomotionControls.Left)) {
        resetControllerInputResult()
        return
      }
    }

    resetControllerInputResult()
  }

  private fun evalHandState(locoControlCheck: LocomotionControls): Boolean {
    val playerBodyAttachment = systemManager.tryFindSystem<PlayerBodyAttachmentSystem>()
    val playerAvatarBody = playerBodyAttachment?.tryGetLocalPlayerAvatarBody()
    val hand =
        if (locoControlCheck == LocomotionControls.Right) {
          playerAvatarBody?.rightHand
        } else {
          playerAvatarBody?.leftHand
        }
    // The body is recycled once the hand entity has been read; it is not used after this point.
    playerAvatarBody?.recycle()
    // A missing hand ends a teleport only if this same hand started it, so the other hand's state
    // is left alone.
    if (hand == null || hand == Entity.nullEntity()) {
      cancelMovingState(locoControlCheck)
      return false
    }

    when (locomoteState) {
      LocomoteState.None -> {
        val controller = tryReadController(hand) ?: return false

        // If both checks could pass, teleport takes priority over rotation, and the left hand over
        // the right.
        val leftThumb =
            locoControlCheck == LocomotionControls.Left &&
                controller.isPressed(ButtonBits.buttonThumbLU) &&
                !getControllerInputResult(hand)
        val rightThumb =
            locoControlCheck == LocomotionControls.Right &&
                controller.isPressed(ButtonBits.buttonThumbRU) &&
                !getControllerInputResult(hand)
        // Rotation ignores the consumed flag when canCallbacksConsumeLeftRightInput is false,
        // while teleport always honours it.
        val sideThumb = canRotate(hand) && isLeftRightButtonPressed(locoControlCheck, controller)
        controller.recycle()

        if (leftThumb) {
          setState(LocomoteState.MovingLeftHand)
          return true
        }
        if (rightThumb) {
          setState(LocomoteState.MovingRightHand)
          return true
        }
        if (sideThumb) {
          setState(LocomoteState.Rotating)
          return true
        }
      }
      // A teleport is owned by the hand that started it; the other hand's check falls through and
      // returns false.
      LocomoteState.MovingRightHand -> {
        if (locoControlCheck == LocomotionControls.Right) {
          return moveState(hand)
        }
      }
      LocomoteState.MovingLeftHand -> {
        if (locoControlCheck == LocomotionControls.Left) {
          return moveState(hand)
        }
      }
      // This returns false until a side button is released, so the state stays Rotating and the
      // other hand is not blocked.
      LocomoteState.Rotating -> return rotatingState(hand, locoControlCheck)
      LocomoteState.Disabled -> {}
    }

    return false
  }

  private fun cancelMovingState(locoControlCheck: LocomotionControls) {
    if ((locomoteState == LocomoteState.MovingRightHand &&
        locoControlCheck == LocomotionControls.Right) ||
        (locomoteState == LocomoteState.MovingLeftHand &&
            locoControlCheck == LocomotionControls.Left)) {
      teleporter.hideVisuals()
      setState(LocomoteState.None)
    }
  }

  private fun canRotate(hand: Entity): Boolean {
    // Rotation is blocked only when a callback consumed the input and callbacks are allowed to
    // consume it.
    return !(getControllerInputResult(hand) && canCallbacksConsumeLeftRightInput)
  }

  private fun isLeftRightButtonPressed(
      locoControlCheck: LocomotionControls,
      controller: Controller,
  ): Boolean {
    return (locoControlCheck == LocomotionControls.Right &&
        controller.isPressed(ButtonBits.buttonThumbRR or ButtonBits.buttonThumbRL)) ||
        (locoControlCheck == LocomotionControls.Left &&
            controller.isPressed(ButtonBits.buttonThumbLR or ButtonBits.buttonThumbLL))
  }

  private fun resetControllerInputResult() {
    // Only existing keys are overwritten, so the map's size never changes during the loop.
    for ((key, value) in controllerInputResultMap) {
      if (value) {
        controllerInputResultMap[key] = false
      }
    }
  }

  private fun setState(newState: LocomoteState) {
    locomoteState = newState
  }

  private fun rotatingState(hand: Entity, consideredLocoControls: LocomotionControls): Boolean {
    val controller = tryReadController(hand) ?: return false

    // Each release snaps by a fixed step: left gives -45 degrees and right gives +45.
    val angle = 45f

    val isThumbLeftReleased =
        (consideredLocoControls == LocomotionControls.Right &&
            controller.isReleased(ButtonBits.buttonThumbRL)) ||
            (consideredLocoControls == LocomotionControls.Left &&
                controller.isReleased(ButtonBits.buttonThumbLL))
    val isThumbRightReleased =
        (consideredLocoControls == LocomotionControls.Right &&
            controller.isReleased(ButtonBits.buttonThumbRR)) ||
            (consideredLocoControls == LocomotionControls.Left &&
                controller.isReleased(ButtonBits.buttonThumbLR))
    controller.recycle()

    val rotationAngle =
        if (isThumbLeftReleased) {
          -angle
        } else if (isThumbRightReleased) {
          +angle
        } else {
          0.0f
        }
    if (rotationAngle == 0.0f) {
      return false
    }

    teleporter.hideVisuals()

    scene.updateViewOrigin(0f, rotationAngle)

    setState(LocomoteState.None)
    return true
  }

  private fun moveState(hand: Entity): Boolean {
    val controller = tryReadController(hand)
    if (controller == null) {
      teleporter.hideVisuals()
      setState(LocomoteState.None)
      return false
    }

    // Both thumb-up bits are tested because the same path serves whichever hand owns the teleport.
    val isButtonDown = controller.isDown(ButtonBits.buttonThumbRU or ButtonBits.buttonThumbLU)
    val transform = hand.getComponent<Transform>()

    // The target is updated before the release check, so the teleport uses this frame's hit.
    val hitRes: HitInfo? = teleporter.updateTarget(scene, transform, isButtonDown)

    val isButtonReleased =
        controller.isReleased(ButtonBits.buttonThumbRU or ButtonBits.buttonThumbLU)

    controller.recycle()
    // hitRes is taken before these are recycled, and neither is used afterwards.
    transform.recycle()

    if (isButtonReleased) {
      // If the release does not land on a valid target, the teleport is cancelled without moving
      // the player.
      if (hitRes != null) {
        teleporter.teleport(scene, hitRes)
      }
      teleporter.hideVisuals()
      setState(LocomoteState.None)
      return true
    }

    // While the button is held this returns true, which keeps the other hand from being evaluated.
    return isButtonDown
  }

  /**
   * Enable or disable locomotion.
   *
   * @param isLocomotionEnabled True to enable locomotion, false to disable locomotion.
   */
  fun enableLocomotion(isLocomotionEnabled: Boolean) {
    if (isLocomotionEnabled) {
      setState(LocomoteState.None)
    } else {
      teleporter.hideVisuals()
      setState(LocomoteState.Disabled)
    }
  }

  private fun tryReadController(hand: Entity): Controller? {
    // The key is checked first so that a hand without a Controller returns null instead of
    // throwing.
    if (!hand.hasComponent<Controller>()) {
      return null
    }
    try {
      return hand.getComponent<Controller>()
    } catch (e: GetComponentException) {
      Log.w(TAG, "Skipping locomotion: Controller for hand ${hand.id} is partially populated", e)
      return null
    }
  }

  override fun getDependencies(): SystemDependencies =
      SystemDependencies(
          mutableSetOf(SystemDependencyConfig(IsdkSystem::class, false)),
          mutableSetOf(SystemDependencyConfig(InputSystem::class, false)),
      )

  override fun destroy() {
    // The teleporter's resources are released before the base class tears down the system.
    teleporter.destroy()
    super.destroy()
  }
}
