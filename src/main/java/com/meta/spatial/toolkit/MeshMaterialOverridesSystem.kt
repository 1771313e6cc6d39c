/*
 * Pushes changed MeshMaterialOverrides onto the entity's mesh. For each index below size, it looks
 * up the material by the stored index and sets its albedo to the stored color.
 */
package com.meta.spatial.toolkit

import android.graphics.Color
import com.meta.spatial.core.Query
import com.meta.spatial.core.SystemBase

class MeshMaterialOverridesSystem : SystemBase() {

  override fun execute() {
    for (entity in Query.where { changed(MeshMaterialOverrides.id) }.eval()) {
      val sceneObjectFuture =
          systemManager.findSystem<SceneObjectSystem>()
              .getSceneObject(entity)
      // Entities with no scene object are skipped in this pass.
      if (sceneObjectFuture == null) {
        continue
      }
      val overrides = entity.getComponent<MeshMaterialOverrides>()

      // Apply each color override to its material index once the scene object is ready
      for (i in 0..overrides.size - 1) {
        // The callback reads both maps when the future completes, and each index below size needs
        // an entry in both.
        sceneObjectFuture.thenAccept { sceneObject ->
          sceneObject.mesh?.let { mesh ->
            mesh.getMaterial(overrides.materials.get(i)!!)?.let { material ->
              val color = Color.valueOf(overrides.colors.get(i)!!)
              material.setAlbedoColor(color)
            }
          }
        }
      }
    }
  }
}
