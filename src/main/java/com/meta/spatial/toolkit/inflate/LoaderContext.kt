package com.meta.spatial.toolkit.inflate

import com.meta.spatial.core.Entity

/** State shared by the loaders while a scene is inflated from XML: the entity being filled in. */
class LoaderContext {
  val entity_: Entity? = null
}
