package com.meta.spatial.isdk

import android.content.Context
import com.meta.spatial.core.ComponentRegistration
import com.meta.spatial.core.SystemBase

/**
 * The systems and components of the interaction engine, as VRFeature registers them: [IsdkSystem]
 * early, so that it runs before the others, then component creation, the default cursor, panel
 * resizing and the grab-aware follow system.
 */
class IsdkSystems(val ctx: Context) {
  private val isdkSystem: IsdkSystem = IsdkSystem()

  fun earlySystemsToRegister(
      externalControllerInputHandler: ExternalControllerInputHandler
  ): List<SystemBase> {
    isdkSystem.registerExternalControllerInputHandler(externalControllerInputHandler)
    return listOf(isdkSystem)
  }

  fun systemsToRegister(): List<SystemBase> =
      listOf(
          IsdkComponentCreationSystem(),
          IsdkDefaultCursorSystem(ctx, isdkSystem),
          IsdkResizeSystem(),
          IsdkGrabbableFollowableSystem(),
      )

  fun componentsToRegister(): List<ComponentRegistration> =
      listOf(
          ComponentRegistration(IsdkBoxCollider),
          ComponentRegistration(IsdkCurvedPanel),
          ComponentRegistration(IsdkGrabConstraints),
          ComponentRegistration(IsdkGrabFilter),
          ComponentRegistration(IsdkGrabbable),
          ComponentRegistration(IsdkPanelDimensions),
          ComponentRegistration(IsdkPanelGrabHandle),
          ComponentRegistration(IsdkPanelResize),
          ComponentRegistration(IsdkSphereCollider),
      )
}
