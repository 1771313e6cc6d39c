package com.meta.spatial.runtime

/** A compositor layer of [scene_], known by the layer id [id_] that the Scene's create calls return. */
open class SceneLayer(protected val scene_: Scene, protected val id_: Int) {
  /** Sets the region of the texture the layer draws; see [Scene.setLayerClip]. */
  fun setClip(
      minLeftU: Float,
      minLeftV: Float,
      maxLeftU: Float,
      maxLeftV: Float,
      minRightU: Float,
      minRightV: Float,
      maxRightU: Float,
      maxRightV: Float,
  ) {
    scene_.setLayerClip(
        id_,
        minLeftU,
        minLeftV,
        maxLeftU,
        maxLeftV,
        minRightU,
        minRightV,
        maxRightU,
        maxRightV,
    )
  }
}
