/*
 * Wires a VR feature into the runtime by building locomotion and input systems across three
 * registration phases and loading native libraries before the runtime is created. One
 * LocomotionTeleporter is shared by the locomotion system built in the early phase and the
 * optional hand microgesture system added in the normal phase. The inputSystemType choice decides
 * whether Interaction SDK systems and components are created and registered, or a simple
 * controller InputSystem drives locomotion instead.
 */
package com.meta.spatial.vr

import android.content.Context
import android.os.Bundle
import com.meta.spatial.core.AbstractSpatialFeature
import com.meta.spatial.core.ComponentRegistration
import com.meta.spatial.core.Entity
import com.meta.spatial.core.SystemBase
import com.meta.spatial.isdk.ExternalControllerInputHandler
import com.meta.spatial.isdk.IsdkSystems

/** VR feature that registers the locomotion and input systems. */
class VRFeature(
    val ctx: Context,
    val locomotionSystemControlsChoice: LocomotionControls = LocomotionControls.Right,
    val shouldConsumeLeftRightInput: Boolean = true,
    val inputSystemType: VrInputSystemType = VrInputSystemType.INTERACTION_SDK,
    val handMicrogestureLocomotion: Boolean = true) : AbstractSpatialFeature() {
  private val locomotionTeleporter = LocomotionTeleporter()
  /**
   * Built only for INTERACTION_SDK, which is why the non-null assertion in that early-phase branch
   * holds; every other use checks for null.
   */
  private val isdkSystems: IsdkSystems? =
      if (inputSystemType == VrInputSystemType.INTERACTION_SDK) IsdkSystems(ctx) else null

  internal val handMicrogestureLocomotionSystem: HandMicrogestureLocomotionSystem? =
      if (handMicrogestureLocomotion) HandMicrogestureLocomotionSystem() else null

  override fun earlySystemsToRegister(): List<SystemBase> {
    val locomotionSystem =
        LocomotionSystem(locomotionSystemControlsChoice, shouldConsumeLeftRightInput)
    locomotionSystem.teleporter = locomotionTeleporter
    val systemsToRegister = mutableListOf<SystemBase>(locomotionSystem)

    when (inputSystemType) {
      VrInputSystemType.INTERACTION_SDK -> {
        val externalControllerInputHandler =
            object : ExternalControllerInputHandler {
              override fun areControllersInUse(): Boolean {
                // Controllers count as in use if the locomotion system says so or, when the
                // microgesture system exists, its hands are in use; a null microgesture system
                // compares as false through == true.
                return locomotionSystem.areControllersInUse() ||
                    handMicrogestureLocomotionSystem?.areHandsInUse() == true
              }

              override fun setControllerInputResult(
                  entity: Entity,
                  consumed: Boolean
              ) {
                // Consumption results go only to the locomotion system, not to the microgesture
                // system.
                locomotionSystem.setControllerInputResult(entity, consumed)
              }
            }
        systemsToRegister.addAll(isdkSystems!!.earlySystemsToRegister(externalControllerInputHandler))
      }
      VrInputSystemType.SIMPLE_CONTROLLER -> {
        systemsToRegister.add(InputSystem(locomotionSystem, ctx))
      }
    }
    return systemsToRegister
  }

  override fun systemsToRegister(): List<SystemBase> {
    val systemsToRegister = mutableListOf<SystemBase>()
    if (handMicrogestureLocomotionSystem != null) {
      // The teleporter is attached here, in the normal phase, so the microgesture system and the
      // early-phase locomotion system share the same instance.
      handMicrogestureLocomotionSystem.setTeleporter(locomotionTeleporter)
      systemsToRegister.add(handMicrogestureLocomotionSystem)
    }
    if (isdkSystems != null) {
      systemsToRegister.addAll(isdkSystems.systemsToRegister())
    }
    return systemsToRegister
  }

  override fun lateSystemsToRegister(): List<SystemBase> {
    return emptyList()
  }

  override fun componentsToRegister(): List<ComponentRegistration> {
    val componentsToRegister = mutableListOf<ComponentRegistration>()
    if (isdkSystems != null) {
      componentsToRegister.addAll(isdkSystems.componentsToRegister())
    }
    return componentsToRegister
  }

  override fun preRuntimeOnCreate(savedInstanceState: Bundle?) {
    loadLibrary("openxr_loader")
    // The ISDK native library is loaded only when ISDK systems are in use, while openxr_loader is
    // loaded for both input types.
    if (inputSystemType == VrInputSystemType.INTERACTION_SDK) {
      loadLibrary("MetaSpatialSDKIsdk")
    }
  }
}
