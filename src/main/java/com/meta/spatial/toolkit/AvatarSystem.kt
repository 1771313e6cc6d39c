package com.meta.spatial.toolkit

import android.net.Uri
import com.meta.spatial.core.Entity
import com.meta.spatial.core.Pose
import com.meta.spatial.core.Quaternion
import com.meta.spatial.core.Query
import com.meta.spatial.core.SystemBase
import com.meta.spatial.core.SystemDependencies
import com.meta.spatial.core.SystemDependencyConfig
import com.meta.spatial.core.Vector3
import com.meta.spatial.core.Vector4
import com.meta.spatial.runtime.GraphicsRuntimeName
import com.meta.spatial.runtime.SortOrder

class AvatarSystem : SystemBase() {

  /**
   * Stays null until the first controller transform is requested, then caches the runtime check.
   */
  private var useNewControllerTransform: Boolean? = null

  /**
   * Maps each attachment entity to the child created for it, so a later change replaces the child
   * instead of adding another.
   */
  private val createdUserEntities_ = HashMap<Entity, Entity>()

  /**
   * Controller children waiting for their scene object to load so their materials can be patched.
   */
  private val controllersToFix_ = HashSet<Entity>()

  private var showControllers_ = true
  private var showHands_ = true

  /**
   * Starts true so the first execute scans every Controller rather than only changed ones.
   */
  private var dirty_ = true

  /**
   * Decided once, on the first call, from the scene's graphics runtime, and kept for the rest of
   * the system's life.
   */
  private fun shouldUseNewControllerTransform(): Boolean {
    if (useNewControllerTransform == null) {
      useNewControllerTransform = scene.runtimeName == GraphicsRuntimeName.MHE
    }
    return useNewControllerTransform ?: false
  }

  private fun getLeftControllerTransform(): Transform {
    return if (shouldUseNewControllerTransform()) {
      Transform(Pose(Vector3(-0.006f, -0.03f, -0.04f), Quaternion(62f, 174f, 0f)))
    } else {
      Transform(Pose(Vector3(0f, -0.025f, -0.1f), Quaternion(55f, 180f, 0f)))
    }
  }

  private fun getRightControllerTransform(): Transform {
    // In the MHE set the right offset mirrors the left one, with x negated and yaw sign flipped.
    // The other set uses the same pose for both hands.
    return if (shouldUseNewControllerTransform()) {
      Transform(Pose(Vector3(0.006f, -0.03f, -0.04f), Quaternion(62f, -174f, 0f)))
    } else {
      Transform(Pose(Vector3(0f, -0.025f, -0.1f), Quaternion(55f, 180f, 0f)))
    }
  }

  override fun execute() {
    for (entity in Query.where { changed(AvatarAttachment.id) }.eval()) {
      if (entity.isLocal()) {
        var attachment = entity.getComponent<AvatarAttachment>()
        // An eye_gaze attachment gets no child; its component is only recycled.
        if (attachment.type == "eye_gaze") {
          attachment.recycle()
        } else {
          var type = attachment.type
          var userEntity: Entity = Entity.create(listOf(TransformParent(entity), Named(type)))
          // The previous child is destroyed before the new one is stored, so only one child per
          // attachment survives.
          createdUserEntities_.get(entity)?.destroy()
          createdUserEntities_.put(entity, userEntity)
          when (attachment.type) {
            "left_controller" -> {
              userEntity.setComponents(
                  listOf(
                      getLeftControllerTransform(),
                      Mesh(Uri.parse("gfx:///model_fb/controller/left"), MeshCollision.NoCollision),
                  )
              )
              // The child gets Visible only when the attachment entity has a Controller. The
              // refresh pass below touches only children that already carry Visible.
              entity
                  .tryGetComponent<Controller>()
                  ?.apply { userEntity.setComponent(Visible(isActive && showControllers_)) }
              controllersToFix_.add(userEntity)
            }
            "right_controller" -> {
              userEntity.setComponents(
                  listOf(
                      getRightControllerTransform(),
                      Mesh(Uri.parse("gfx:///model_fb/controller/right"), MeshCollision.NoCollision),
                  )
              )
              entity
                  .tryGetComponent<Controller>()
                  ?.apply { userEntity.setComponent(Visible(isActive && showControllers_)) }
              controllersToFix_.add(userEntity)
            }
            "body" -> {
              // The body box is 0.3 wide, 0.16 deep and 0.5 tall, hanging entirely below the
              // anchor.
              userEntity.setComponents(
                  listOf(
                      Transform(),
                      Mesh(Box.URI, MeshCollision.NoCollision),
                      Box(
                          Vector3(-0.15f, -0.5f, -.08f),
                          Vector3(0.15f, 0.0f, .08f),
                      ),
                      CreatorVisibility(CreatorVisibilityState.CREATOR_ONLY_INVISIBLE),
                  )
              )
            }
            "head" -> {
              // The head box is 0.15 wide, 0.11 deep and 0.19 tall, and sits mostly above the
              // anchor (y from -0.01 to 0.18).
              userEntity.setComponents(
                  listOf(
                      Transform(),
                      Mesh(Box.URI, MeshCollision.NoCollision),
                      Box(
                          Vector3(-.075f, -.01f, -.055f),
                          Vector3(.075f, .18f, .055f),
                      ),
                      CreatorVisibility(CreatorVisibilityState.CREATOR_ONLY_INVISIBLE),
                  )
              )
            }
          }
          attachment.recycle()
        }
      }
    }

    // The full scan runs only after a show flag has changed; otherwise only Controller components
    // changed since the last pass are visited.
    var query = if (dirty_) Query.where { has(Controller.id) } else Query.where { changed(Controller.id) }
    for (entity in query.eval()) {
      var controller = entity.getComponent<Controller>()
      var userEntity = createdUserEntities_.get(entity)
      var visible = userEntity?.tryGetComponent<Visible>()
      if (visible != null) {
        userEntity?.setComponent(Visible(controller.isActive && showControllers_))
      }
      if (entity.isLocal()) {
        entity.tryGetComponent<AvatarAttachment>()?.apply {
          var shouldBeVisible: Boolean? = null
          // Types other than these four leave shouldBeVisible null, so the entity's own Visible is
          // left alone.
          when (type) {
            "left_hand" -> {
              shouldBeVisible = showHands_
            }
            "right_hand" -> {
              shouldBeVisible = showHands_
            }
            "left_controller" -> {
              shouldBeVisible = showControllers_
            }
            "right_controller" -> {
              shouldBeVisible = showControllers_
            }
          }
          val entityVisible = entity.tryGetComponent<Visible>()
          // Writes when the value differs or Visible is absent, since a null isVisible never
          // equals a Boolean.
          if (shouldBeVisible != null && entityVisible?.isVisible != shouldBeVisible) {
            entity.setComponent(Visible(shouldBeVisible))
          }
        }
      }
    }
    // Cleared only after both passes have used it, so a flag change picks up every controller
    // exactly once.
    dirty_ = false

    // Once a controller's scene object has loaded, make its battery indicator materials masked
    // and transparent, then stop tracking it.
    val iterator = controllersToFix_.iterator()
    while (iterator.hasNext()) {
      var entity = iterator.next()
      // getNow(null) does not block. It returns null until loading completes, so the entity stays
      // in the set and is retried next frame.
      val sceneObject = getSystem<SceneObjectSystem>().getSceneObject(entity)?.getNow(null)
      if (sceneObject != null) {
        val sceneMesh = sceneObject.mesh
        val materials = sceneObject.materials

        if (sceneMesh != null && materials != null) {
          for (i in 0 until materials.size) {
            val matName = sceneMesh.getMaterialName(i)
            if (matName?.contains("batteryIndicator", ignoreCase = true) == true) {
              try {
                materials[i].setSortOrder(SortOrder.MASKED)
                materials[i].setAttribute("alphaParams", Vector4(1f, 1f, 0f, 0f))
                materials[i].setAttribute("albedoFactor", Vector4(0f, 0f, 0f, 0f))
              } catch (e: Exception) {}
            }
          }
        }
        // Removed once the scene object exists, even if the mesh or materials were null and
        // nothing was patched.
        iterator.remove()
      }

    }
  }

  override fun delete(entity: Entity) {
    // Drops the mapping and any pending material patch for that entity's child.
    createdUserEntities_.remove(entity)?.apply { controllersToFix_.remove(this) }
  }

  public fun setShowControllers(showControllers: Boolean = true) {
    // Once set, dirty_ stays true until the next execute, even if the flag is set back to its old
    // value first.
    dirty_ = dirty_ || showControllers_ != showControllers
    showControllers_ = showControllers
  }

  public fun setShowHands(showHands: Boolean = true) {
    dirty_ = dirty_ || showHands_ != showHands
    showHands_ = showHands
  }

  public fun getShowControllers(): Boolean {
    return showControllers_
  }

  public fun getShowHands(): Boolean {
    return showHands_
  }

  override fun getDependencies(): SystemDependencies {
    return SystemDependencies(
        mutableSetOf(SystemDependencyConfig(PlayerBodyAttachmentSystem::class)),
        mutableSetOf(SystemDependencyConfig(MeshCreationSystem::class)),
    )
  }
}
