package com.meta.spatial.toolkit

import android.net.Uri
import com.meta.spatial.core.Entity
import com.meta.spatial.core.Query
import com.meta.spatial.core.SystemBase

/**
 * System responsible for creating and managing mesh entities.
 *
 * This system handles the creation, updating, and deletion of mesh entities.
 * It supports preloading meshes, and it supports overriding the default shader and scene. The
 * actual mesh resource is loaded using the [MeshManager].
 *
 * @property meshManager The [MeshManager] instance used for loading and managing meshes.
 */
class MeshCreationSystem(val meshManager: MeshManager) : SystemBase() {
  private fun makeRelativeToBase(baseHref: Uri, value: Uri): Uri {
    return if (value.scheme != null) {
      // Absolute URL
      value
    } else {
      val child = Uri.withAppendedPath(baseHref, value.toString())
      child.normalizeScheme()
    }
  }

  override fun execute() {
    // Only entities whose Mesh component changed are visited, so an unchanged mesh is not reloaded
    // on every tick.
    for (entity in Query.where { changed(Mesh.id) }.eval()) {
      val mesh: Mesh = entity.getComponent()
      val meshUri = mesh.mesh
      val defaultShaderOverride = mesh.defaultShaderOverride
      val defaultSceneOverride = mesh.defaultSceneOverride

      PerfLogger.startTiming("Generating Mesh: $meshUri")

      val resolved = LocalizedAssetResolver.resolve(makeRelativeToBase(Uri.parse("apk:///"), meshUri))
      // Both the unresolved URI and the resolved one are passed to the manager.
      meshManager.setMeshForEntity(entity, meshUri, resolved, defaultShaderOverride, defaultSceneOverride)
    }
  }

  /**
   * Preloads a mesh asset.
   *
   * This method starts the loading process for a mesh but does not assign it to any entity.
   *
   * @param mesh The URI of the mesh asset to preload.
   * @param defaultShaderOverride Optional override base shader to use
   * @param defaultSceneOverride Optional override scene to use
   */
  fun preloadMesh(mesh: Uri, defaultShaderOverride: String = "", defaultSceneOverride: Int = 0) {
    val resolved = LocalizedAssetResolver.resolve(makeRelativeToBase(Uri.parse("apk:///"), mesh))
    meshManager.preloadMesh(mesh, resolved, defaultShaderOverride, defaultSceneOverride)
  }

  override fun delete(entity: Entity) {
    meshManager.deleteMeshForEntity(entity)
  }

  override fun destroy() {
    // The manager is destroyed before the base class's own teardown.
    meshManager.destroy()
    super.destroy()
  }
}
