package com.meta.spatial.toolkit

import com.meta.spatial.core.SpatialInterface
import com.meta.spatial.core.SystemBase

/**
 * Hands each entity's Transform, through its TransformParent chain, to its scene object in the
 * engine. Runs in the late group, after every system that moves entities.
 *
 * @property applyScale whether the engine also applies Scale and passes it down the chain; while
 *   false, ScaleSystem sets each scene object's own scale.
 */
class TickTransformSystem(private val spatial: SpatialInterface) : SystemBase() {
  val applyScale: Boolean = false

  override fun execute() {
    spatial.tickTransformSystem(applyScale)
  }
}
