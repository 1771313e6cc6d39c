package com.meta.spatial.toolkit

import com.meta.spatial.core.Query
import com.meta.spatial.core.SystemBase
import com.meta.spatial.core.SystemDependencies
import com.meta.spatial.core.SystemDependencyConfig

/**
 * A system that reads in [Scale] component and assigns to the
 * [com.meta.spatial.runtime.SceneObject.scale] of the corresponding
 * [com.meta.spatial.runtime.SceneObject] to the scene.
 *
 * The [Scale] component is only applied here when no [TickTransformSystem] is already applying
 * scale.
 */
class ScaleSystem : SystemBase() {

  override fun execute() {
    // Null when no TickTransformSystem is registered; otherwise it holds that system's applyScale
    // flag.
    val transformSystemAppliesScale =
        systemManager.tryFindSystem(TickTransformSystem::class)?.applyScale

    // Only an explicit true skips this pass, so a missing transform system leaves scale to this
    // system.
    if (transformSystemAppliesScale == true) {
      return
    }

    // Mesh and Panel changes also match, so scale is set again on scene objects created after the
    // Scale was set.
    val query = Query.where { has(Scale.id).and(changed(Scale.id, Mesh.id, Panel.id)) }

    query.eval().forEach { entity ->
      val sceneObjectSystem = systemManager.findSystem<SceneObjectSystem>()
      // The scale is read when the future completes, so it picks up the component's value at that
      // moment.
      sceneObjectSystem.getSceneObject(entity)?.thenAccept { sceneObject ->
        entity.getComponent<Scale>().let { scale -> sceneObject.setScale(scale.scale) }
      }
    }
  }

  override fun getDependencies(): SystemDependencies {
    return SystemDependencies(mutableSetOf(SystemDependencyConfig(MeshCreationSystem::class)))
  }
}
