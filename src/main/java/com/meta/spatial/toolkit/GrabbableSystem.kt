package com.meta.spatial.toolkit

import com.meta.spatial.core.Entity
import com.meta.spatial.core.Pose
import com.meta.spatial.core.Query
import com.meta.spatial.core.SystemBase
import com.meta.spatial.runtime.ButtonBits

/**
 * Grabs with the controllers' rays when the interaction SDK does not (IsdkSystem unregisters this
 * system): a trigger pressed while the ray of a local, active controller hits an enabled Grabbable
 * grabs it, and the entity then moves rigidly with the controller, its height kept between
 * minHeight and maxHeight, until the trigger is released.
 */
class GrabbableSystem : SystemBase() {
  /** A held entity and its pose in the controller's space at the moment of the grab. */
  private class Grab(val entity: Entity, val offset: Pose)

  private val grabs = HashMap<Entity, Grab>()

  override fun execute() {
    val triggers = ButtonBits.ButtonTriggerL or ButtonBits.ButtonTriggerR
    for (controllerEntity in Query.where { has(Controller.id, Transform.id) }.eval()) {
      if (!controllerEntity.isLocal()) continue
      val controller = controllerEntity.getComponent<Controller>()
      val controllerPose = controllerEntity.getComponent<Transform>().transform
      val grab = grabs[controllerEntity]
      if (grab == null) {
        if (controller.isActive && controller.isPressed(triggers)) {
          tryGrab(controllerEntity, controllerPose)
        }
      } else if (!controller.isDown(triggers)) {
        grabs.remove(controllerEntity)
        setGrabbed(grab.entity, false)
      } else {
        moveHeld(grab, controllerPose)
      }
    }
  }

  private fun tryGrab(controllerEntity: Entity, controllerPose: Pose) {
    val end = controllerPose.t + controllerPose.forward() * RAY_LENGTH
    val hit = scene.lineSegmentIntersect(controllerPose.t, end)?.entity ?: return
    if (!hit.hasComponent<Grabbable>() || !hit.getComponent<Grabbable>().enabled) return
    if (!hit.hasComponent<Transform>()) return
    val offset = controllerPose.inverse() * hit.getComponent<Transform>().transform
    grabs[controllerEntity] = Grab(hit, offset)
    setGrabbed(hit, true)
  }

  private fun moveHeld(grab: Grab, controllerPose: Pose) {
    val grabbable = grab.entity.getComponent<Grabbable>()
    val pose = controllerPose * grab.offset
    pose.t.y = pose.t.y.coerceIn(grabbable.minHeight, grabbable.maxHeight)
    grab.entity.setComponent(Transform(pose))
  }

  private fun setGrabbed(entity: Entity, isGrabbed: Boolean) {
    val grabbable = entity.getComponent<Grabbable>()
    if (grabbable.isGrabbed != isGrabbed) {
      grabbable.isGrabbed = isGrabbed
      entity.setComponent(grabbable)
    }
  }

  override fun delete(entity: Entity) {
    grabs.remove(entity)
    grabs.entries.removeIf { it.value.entity == entity }
  }

  private companion object {
    // How far a controller's ray reaches, in meters.
    const val RAY_LENGTH = 10f
  }
}
