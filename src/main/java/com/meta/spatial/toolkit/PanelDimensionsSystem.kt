/*
 * Copies changed PanelDimensions into PanelDimensionsOverrides for entities that also have a
 * Panel, declaring a before dependency on PanelCreationSystem.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.Query
import com.meta.spatial.core.SystemBase
import com.meta.spatial.core.SystemDependencies
import com.meta.spatial.core.SystemDependencyConfig
import com.meta.spatial.runtime.PanelDimensionsOverrides

/** Sets PanelDimensions for a Panel entity if provided */
class PanelDimensionsSystem : SystemBase() {
  override fun getDependencies(): SystemDependencies {
    return SystemDependencies(
        before = mutableSetOf(SystemDependencyConfig(PanelCreationSystem::class)),
    )
  }

  override fun execute() {
    // Entities with dimensions but no Panel are skipped.
    val query = Query.where { changed(PanelDimensions.id).and(has(Panel.id)) }
    for (entity in query.eval()) {
      val panelDimensions = entity.getComponent<PanelDimensions>()
      PanelDimensionsOverrides.set(entity, panelDimensions.dimensions)
    }
  }
}
