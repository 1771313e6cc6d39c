package com.meta.spatial.isdk

import com.meta.spatial.runtime.Scene
import com.meta.spatial.runtime.SceneMesh
import com.meta.spatial.runtime.SceneObject

/**
 * Scene objects reused from frame to frame. [borrow] hands out the next object, creating it (and
 * its mesh, through [makeMesh]) only when the pool has none left; [reset] hides every object and
 * makes all of them borrowable again.
 */
internal class IsdkSceneObjectPool(
    private val scene: Scene,
    private val makeMesh: () -> SceneMesh,
    private val name: String,
) {
  private val sceneObjects = mutableListOf<SceneObject>()
  private var borrowedCount = 0

  fun borrow(): SceneObject {
    if (borrowedCount == sceneObjects.size) {
      sceneObjects.add(SceneObject(scene, makeMesh(), "${name}_${sceneObjects.size}", null))
    }
    val sceneObject = sceneObjects[borrowedCount]
    borrowedCount++
    sceneObject.setIsVisible(true)
    return sceneObject
  }

  fun getBorrowedCount(): Int = borrowedCount

  fun reset() {
    sceneObjects.forEach { it.setIsVisible(false) }
    borrowedCount = 0
  }

  fun destroy() {
    sceneObjects.forEach { it.destroy() }
    sceneObjects.clear()
    borrowedCount = 0
  }
}
