/*
 * Turns a PanelClickState entity into a synthetic press and release sent to every panel surface
 * that PanelCreationSystem enumerates. Each execute reads the state. PRESS_DOWN sends a button-A
 * event to all panels and rewrites the state to RELEASE. On the next execute, any other non-NONE
 * state sends an event with no buttons set and destroys the entity, so a full click spans two
 * executions.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.Entity
import com.meta.spatial.core.Query
import com.meta.spatial.core.SystemBase
import com.meta.spatial.core.SystemDependencies
import com.meta.spatial.core.SystemDependencyConfig
import com.meta.spatial.core.Vector2
import com.meta.spatial.core.Vector3
import com.meta.spatial.runtime.ButtonBits
import com.meta.spatial.runtime.HitInfo

class PanelClickSystem : SystemBase() {

  val clickState = ClickState.NONE

  private companion object {
    private const val DOWN_TIME = 1000L
    private const val SRC_ID = 2000L
    private val POINT = Vector3(0f, 0f, 0f)
    private const val NODE_ID = 0
    private const val MESH_ELEMENT_ID = 0
    private val TEXTURE_COORDINATE = Vector2(.5f, .5f)
    private const val CHANGED = 1
    private const val DISTANCE = 0f
  }

  override fun execute() {
    var localClickState = ClickState.NONE
    var clickEntity: Entity = Entity.nullEntity()
    // Each iteration overwrites the previous one, so only the last matching entity is acted on;
    // with no matches the state stays NONE and execute returns early.
    for (entity in
        Query.where { has(PanelClickState.id) }
            .eval()) {
      clickEntity = entity
      val localClickInput = entity.getComponent<PanelClickState>()
      localClickState = localClickInput.clickState
    }
    if (localClickState == ClickState.NONE) {
      return
    }

    if (localClickState == ClickState.PRESS_DOWN) {
      val panelSystem = systemManager.findSystem<PanelCreationSystem>()
      // The safe call skips any panel whose surface.getNow(null) yields null. Each remaining panel
      // gets a fixed hit at texture coordinate (0.5, 0.5) from source entity SRC_ID.
      panelSystem.forEachPanel { entity, surface ->
        surface.getNow(null)?.onInput(
            HitInfo(
                entity,
                0L,
                NODE_ID,
                MESH_ELEMENT_ID,
                DISTANCE,
                POINT,
                Vector3(1f, 0f, 0f),
                TEXTURE_COORDINATE,
            ),
            Entity(SRC_ID),
            CHANGED,
            ButtonBits.buttonA,
            DOWN_TIME,
        )
      }
      // Replacing the component makes the next execute take the release branch.
      clickEntity.setComponent(PanelClickState(ClickState.RELEASE))
    } else {
      val panelSystem = systemManager.findSystem<PanelCreationSystem>()
      panelSystem.forEachPanel { entity, surface ->
        surface.getNow(null)?.onInput(
            HitInfo(
                entity,
                0L,
                NODE_ID,
                MESH_ELEMENT_ID,
                DISTANCE,
                POINT,
                Vector3(1f, 0f, 0f),
                TEXTURE_COORDINATE,
            ),
            Entity(SRC_ID),
            CHANGED,
            0,
            DOWN_TIME,
        )
      }
      localClickState = ClickState.NONE
      // Destroying the entity ends the click, so later executes find no match and return early.
      clickEntity.destroy()
    }
  }

  /**
   * Declares PanelCreationSystem as a dependency; execute looks that system up to enumerate
   * panels.
   */
  override fun getDependencies(): SystemDependencies =
      SystemDependencies(mutableSetOf(SystemDependencyConfig(PanelCreationSystem::class)))
}
