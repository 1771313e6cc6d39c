package com.meta.spatial.toolkit

import com.meta.spatial.core.Entity
import com.meta.spatial.core.SystemBase
import com.meta.spatial.runtime.SceneObject
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap

/**
 * Holds each entity's scene object, as a future completed once the object exists. Mesh and panel
 * creation put the futures here; every other system looks the objects up here.
 */
class SceneObjectSystem : SystemBase() {
  private val sceneObjects = ConcurrentHashMap<Entity, CompletableFuture<SceneObject>>()

  /** Null when the entity has no scene object, not even a pending one. */
  fun getSceneObject(entity: Entity): CompletableFuture<SceneObject>? = sceneObjects[entity]

  /**
   * Returns the entity's future while it is still pending, so that those waiting on it get the new
   * object; otherwise stores and returns a new one.
   */
  fun replaceOrReuseSceneObjectFuture(entity: Entity): CompletableFuture<SceneObject> =
      sceneObjects.compute(entity) { _, current ->
        if (current != null && !current.isDone) current else CompletableFuture()
      }!!

  /** Forgets the entity's future; the object itself is left to its owner. */
  fun removeSceneObject(entity: Entity) {
    sceneObjects.remove(entity)
  }

  // The objects are created and destroyed by their owners, which also remove them here when their
  // entity is deleted, so there is nothing to do per frame.
  override fun execute() {}
}
