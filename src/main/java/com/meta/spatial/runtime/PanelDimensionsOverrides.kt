package com.meta.spatial.runtime

import com.meta.spatial.core.Entity
import com.meta.spatial.core.Vector2
import java.util.concurrent.ConcurrentHashMap

/** Panel sizes in meters that replace a panel registration's own size, keyed by entity. */
object PanelDimensionsOverrides {
  private val dimensions = ConcurrentHashMap<Entity, Vector2>()

  fun set(entity: Entity, dimensions: Vector2) {
    this.dimensions[entity] = dimensions
  }

  fun get(entity: Entity): Vector2? = dimensions[entity]
}
