package com.meta.spatial.toolkit

import com.meta.spatial.core.Query
import com.meta.spatial.core.SystemBase

/** Shows or hides each entity's scene object as its Visible component says. */
class VisibleSystem : SystemBase() {
  override fun execute() {
    // Mesh and Panel changes also match, so a scene object created after the Visible was set is
    // shown or hidden too.
    val query = Query.where { has(Visible.id).and(changed(Visible.id, Mesh.id, Panel.id)) }
    val sceneObjectSystem = systemManager.findSystem<SceneObjectSystem>()
    for (entity in query.eval()) {
      val isVisible = entity.getComponent<Visible>().isVisible
      sceneObjectSystem.getSceneObject(entity)?.thenAccept { it.setIsVisible(isVisible) }
    }
  }
}
