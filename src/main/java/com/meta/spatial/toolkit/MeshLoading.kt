/*
 * The loading and attaching steps that MeshManager runs on its dispatchers. A scene object future
 * that is already done when a mesh arrives was replaced or cancelled meanwhile (its entity got
 * another mesh or was deleted), so the mesh is not attached to it.
 */
package com.meta.spatial.toolkit

import android.net.Uri
import com.meta.spatial.core.DataModel
import com.meta.spatial.core.Entity
import com.meta.spatial.core.EventArgs
import com.meta.spatial.runtime.HitInfo
import com.meta.spatial.runtime.InputListener
import com.meta.spatial.runtime.SceneMesh
import com.meta.spatial.runtime.SceneObject
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Runs an async mesh creator, then attaches its mesh, which the entity owns, on Main. */
internal suspend fun loadWithAsyncCreator(
    creator: suspend (Entity, Uri) -> SceneMesh,
    entity: Entity,
    meshFullPathUri: Uri,
    meshSimpleUri: Uri,
    manager: MeshManager,
    sceneObjectFuture: CompletableFuture<SceneObject>,
) {
  val mesh = creator(entity, meshFullPathUri)
  withContext(Dispatchers.Main) {
    if (sceneObjectFuture.isDone) {
      mesh.destroy()
      return@withContext
    }
    manager.attachMeshToEntity(entity, mesh, sceneObjectFuture)
    manager.otherMeshes_[entity] = mesh
  }
}

/** Attaches a cached file mesh, shared with other entities, to the entity. */
internal fun attachLoadedMesh(
    entity: Entity,
    meshSimpleUri: Uri,
    manager: MeshManager,
    mesh: SceneMesh,
    sceneObjectFuture: CompletableFuture<SceneObject>,
) = attachGfxMesh(manager, entity, mesh, sceneObjectFuture)

/** Loads the runtime's render model at path (a gfx:// URI's path) into meshFuture. */
internal fun fetchGfxMesh(meshFuture: CompletableFuture<SceneMesh>, manager: MeshManager, path: String) {
  val mesh = manager.scene.loadRenderModelMesh(path)
  if (mesh == null) {
    meshFuture.completeExceptionally(IllegalStateException("No render model at $path"))
  } else if (!meshFuture.complete(mesh)) {
    // The cache entry was swept or the manager destroyed meanwhile.
    mesh.destroy()
  }
}

/** Attaches a render model mesh, shared with other entities, to the entity. */
internal fun attachGfxMesh(
    manager: MeshManager,
    entity: Entity,
    mesh: SceneMesh,
    sceneObjectFuture: CompletableFuture<SceneObject>,
) {
  if (sceneObjectFuture.isDone) return
  manager.attachMeshToEntity(entity, mesh, sceneObjectFuture)
}

/**
 * Loads a mesh file into meshFuture with the shader and scene overrides of the entity's Mesh
 * component.
 */
internal fun loadFileMesh(
    filename: String?,
    entity: Entity,
    loadingMeshUri: Uri,
    manager: MeshManager,
    meshFuture: CompletableFuture<SceneMesh>,
) {
  if (filename == null) {
    meshFuture.completeExceptionally(IllegalArgumentException("No file for $loadingMeshUri"))
    return
  }
  val meshComponent = entity.tryGetComponent<Mesh>()
  val mesh =
      SceneMesh.loadLocalFile(
          filename,
          meshComponent?.defaultShaderOverride ?: "",
          meshComponent?.defaultSceneOverride ?: 0,
      )
  if (!meshFuture.complete(mesh)) {
    mesh.destroy()
  }
}

/**
 * Sends the clicks and hovers on an entity's scene object to the listeners the entity registered
 * (Entity.registerEventListener) under the names "click", "hoverStart" and "hoverStop".
 */
internal fun makeEntityInputListener(dataModel: DataModel, entity: Entity): InputListener =
    object : InputListener {
      override fun onClick(receiver: SceneObject, hitInfo: HitInfo, sourceOfInput: Entity) {
        dataModel.sendEvent(entity, EventArgs("click"))
      }

      override fun onHoverStart(receiver: SceneObject, sourceOfInput: Entity) {
        dataModel.sendEvent(entity, EventArgs("hoverStart"))
      }

      override fun onHoverStop(receiver: SceneObject, sourceOfInput: Entity) {
        dataModel.sendEvent(entity, EventArgs("hoverStop"))
      }
    }
