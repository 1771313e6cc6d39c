/*
 * On each execute, creates the local player avatar the first time, as an entity with a Transform
 * and a player-controlled AvatarBody. It then finds local entities whose AvatarAttachment or
 * Controller changed and whose controller is active, and records each one in the AvatarBody slot
 * named by its attachment type. tryGetLocalPlayerAvatarBody returns null until the first execute
 * has run.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityContext
import com.meta.spatial.core.Query
import com.meta.spatial.core.SystemBase

class PlayerBodyAttachmentSystem : SystemBase() {

  /**
   * Set once by execute; reads must check isInitialized first.
   */
  private lateinit var localPlayerAvatar_: Entity

  fun tryGetLocalPlayerAvatarBody(): AvatarBody? {
    if (!::localPlayerAvatar_.isInitialized) {
      return null
    }

    return localPlayerAvatar_.getComponent<AvatarBody>()
  }

  override fun execute() {

    if (!::localPlayerAvatar_.isInitialized) {
      localPlayerAvatar_ =
          Entity.create(
              listOf(Transform(), AvatarBody().apply { this.isPlayerControlled = true }),
          )
    }

    for (entity in
        Query.where { has(AvatarAttachment.id).and(changed(AvatarAttachment.id, Controller.id)) }
            .eval()
            .filter {
              val componentManager = requireNotNull(EntityContext.getComponentManager())
              val typeID = componentManager.typeID<Controller>()
              val controller = it.tryGetComponentByID<Controller?>(typeID)
              // An entity with no Controller counts as active, so a local head attachment with no
              // controller still passes the filter.
              val isActive = controller?.isActive ?: true
              // Recycled once isActive has been read, because only the boolean is used after this
              // point.
              controller?.recycle()
              it.isLocal && isActive
            }) {
      val avatarBody = localPlayerAvatar_.getComponent<AvatarBody>()
      val avatarAttachment = entity.getComponent<AvatarAttachment>()
      // Any attachment type not listed here leaves the body unchanged, and both components are
      // still recycled below.
      when (avatarAttachment.type) {
        "right_hand",
        "right_controller" -> {
          // Writes the body back only when the slot changes, so an unchanged attachment causes no
          // extra setComponent.
          if (avatarBody.rightHand != entity) {
            avatarBody.rightHand = entity
            localPlayerAvatar_.setComponent(avatarBody)
          }
        }
        "left_hand",
        "left_controller" -> {
          if (avatarBody.leftHand != entity) {
            avatarBody.leftHand = entity
            localPlayerAvatar_.setComponent(avatarBody)
          }
        }
        "root" -> {
          if (avatarBody.root != entity) {
            avatarBody.root = entity
            localPlayerAvatar_.setComponent(avatarBody)
          }
        }
        "head" -> {
          if (avatarBody.head != entity) {
            avatarBody.head = entity
            localPlayerAvatar_.setComponent(avatarBody)
          }
        }
      }
      avatarBody.recycle()
      avatarAttachment.recycle()
    }
  }
}
