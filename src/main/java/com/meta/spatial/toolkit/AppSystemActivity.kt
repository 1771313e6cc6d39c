package com.meta.spatial.toolkit

import com.meta.spatial.core.ComponentRegistration
import com.meta.spatial.core.Entity
import com.meta.spatial.core.SpatialFeature
import com.meta.spatial.core.SystemBase
import com.meta.spatial.runtime.PanelSceneObject
import com.meta.spatial.runtime.VrActivity

/**
 * A VrActivity with the toolkit: its components, its systems and the app's panels.
 *
 * The toolkit comes in as a system feature, so it is registered in onCreate ahead of the app's own
 * features, and its early and late groups join theirs when the feature manager sets the system
 * manager's groups. registerPanels is read then too, once the subclass is fully constructed.
 */
open class AppSystemActivity : VrActivity() {
  /** The panels this activity can create, each by its registration id. */
  open fun registerPanels(): List<PanelRegistration> = listOf()

  override fun registerSystemFeatures(): List<SpatialFeature> =
      super.registerSystemFeatures() + ToolkitFeature()

  /**
   * Runs the engine's per-frame steps around the systems: tick time, main-thread work, controllers
   * and pointers first; then the systems (with TickTransformSystem last); then the input the
   * systems gave the scene objects is resolved, animations advance and the data model closes the
   * frame. Subclasses do their own work after calling this.
   */
  override fun onSceneTick() {
    spatial.sceneUpdateTickTime()
    spatial.runMainThreadWorkItems()
    spatial.tickControllers()
    spatial.tickPointers()
    systemManager.execute()
    scene.resolveInput()
    spatial.tickAnimation()
    spatial.tickDataModel()
    super.onSceneTick()
  }

  private inner class ToolkitFeature : SpatialFeature {
    override fun componentsToRegister(): List<ComponentRegistration> =
        listOf(
                Animated,
                Audio,
                AvatarAttachment,
                AvatarBody,
                BlendedAnimation,
                Box,
                Controller,
                CreatorVisibility,
                Dome,
                Followable,
                GLXF,
                GLXFRoot,
                Grabbable,
                Hittable,
                InteractivityInput,
                Light,
                Material,
                Mesh,
                MeshMaterialOverrides,
                Microgestures,
                Named,
                Panel,
                PanelClickState,
                PanelDimensions,
                Plane,
                ProjectionLight,
                Quad,
                RoundedBox,
                Scale,
                ScenePlane,
                SceneVolume,
                Sphere,
                SupportsLocomotion,
                Transform,
                TransformParent,
                VisibilityState,
                Visible,
            )
            .map { ComponentRegistration(it) }

    override fun systemsToRegister(): List<SystemBase> {
      val sceneObjectSystem = SceneObjectSystem()
      val meshManager = MeshManager(scene, HashMap(), sceneObjectSystem)
      val panelCreators = HashMap<Int, (Entity) -> PanelSceneObject>()
      for (registration in registerPanels()) {
        panelCreators[registration.registrationId] = { entity ->
          registration.createPanel(scene, this@AppSystemActivity, entity)
        }
      }
      @Suppress("DEPRECATION")
      return listOf(
          sceneObjectSystem,
          PanelDimensionsSystem(),
          PanelCreationSystem(panelCreators),
          PanelClickSystem(),
          MeshCreationSystem(meshManager),
          MeshCacheSweepSystem(meshManager),
          MeshMaterialOverridesSystem(),
          VisibleSystem(),
          CreatorVisibilitySystem(),
          ScaleSystem(),
          GrabbableSystem(),
          GrabbableFollowableSystem(),
          FollowableSystem(),
          PlayerBodyAttachmentSystem(),
          AvatarSystem(),
          AudioSystem(),
          LightSystem(),
          ProjectionLightSystem(),
          MicrogesturesSystem(),
      )
    }

    override fun lateSystemsToRegister(): List<SystemBase> = listOf(TickTransformSystem(spatial))
  }
}
