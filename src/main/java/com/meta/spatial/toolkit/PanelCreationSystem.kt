/*
 * Builds panel scene objects for entities whose Panel component changed, using the creator
 * function registered under the panel's registration id. For each such entity it destroys any
 * panel that already finished building, takes a future from SceneObjectSystem, completes it right
 * away with the new panel, and records the entity. The recorded set is what delete, destroy and
 * forEachPanel walk to reach those futures.
 */
package com.meta.spatial.toolkit

import android.util.Log
import com.meta.spatial.core.Entity
import com.meta.spatial.core.Query
import com.meta.spatial.core.SystemBase
import com.meta.spatial.runtime.PanelSceneObject
import java.util.concurrent.CompletableFuture

/**
 * Keys are panel registration ids; execute throws for any Panel whose id has no entry here.
 */
class PanelCreationSystem(
    val panelCreator: HashMap<Int, (Entity) -> PanelSceneObject>
) : SystemBase() {

  /**
   * Insertion order is kept, so destroy and forEachPanel visit panels in first-creation order;
   * re-adding an entity on a later rebuild leaves its position unchanged.
   */
  private val panelEntities_: MutableSet<Entity> = LinkedHashSet()

  override fun execute() {
    val query = Query.where { changed(Panel.id) }
    val sceneObjectSystem = systemManager.findSystem<SceneObjectSystem>()
    for (entity in query.eval()) {
      val panel = entity.getComponent<Panel>()
      // Checked before any scene object is touched, so a missing creator leaves the entity's
      // current panel intact.
      if (!panelCreator.containsKey(panel.panelRegistrationId)) {
        throw RuntimeException(
            "No panel creator found for key \"" +
                "${panel.panelRegistrationId}" +
                "\". Please make sure you have set up a PanelRegistration before creating using a Panel component with this key (probably in your onCreate()).",
        )
      }
      val currentFuture = sceneObjectSystem.getSceneObject(entity)
      // A pending future is not inspected here, so a panel still being built is not destroyed.
      if (currentFuture != null && currentFuture.isDone) {
        // The safe cast yields null for a non-panel scene object, which is then left alone.
        val currentSceneObject = currentFuture.getNow(null) as? PanelSceneObject
        if (currentSceneObject != null) {
          Log.i(TAG, "Destroying the current panel for entity ${entity.id} before creating a new one")
          currentSceneObject.destroy()
        }
      }
      val future = sceneObjectSystem.replaceOrReuseSceneObjectFuture(entity)

      // The creator runs on this thread and completes the future before the loop moves on.
      future.complete(panelCreator.getValue(panel.panelRegistrationId).invoke(entity))
      panelEntities_.add(entity)
    }
  }

  override fun delete(entity: Entity) {
    val sceneObjectSystem = systemManager.findSystem<SceneObjectSystem>()
    val future = sceneObjectSystem.getSceneObject(entity)
    sceneObjectSystem.removeSceneObject(entity)
    // Only an already completed future yields an object to destroy; a pending one gives null.
    future?.getNow(null)?.destroy()
    // Has no effect on a completed future; a pending one is completed with a
    // CancellationException.
    future?.cancel(false)
    panelEntities_.remove(entity)
  }

  override fun destroy() {
    val sceneObjectSystem = systemManager.findSystem<SceneObjectSystem>()
    panelEntities_.forEach { entity ->
      val future = sceneObjectSystem.getSceneObject(entity)
      sceneObjectSystem.removeSceneObject(entity)
      future?.getNow(null)?.destroy()
      future?.cancel(false)
    }
    // Cleared after the loop so the set is not modified while it is iterated.
    panelEntities_.clear()
    super.destroy()
  }

  /**
   * The cast relies on execute having completed these futures with PanelSceneObject values;
   * entities with no future are skipped.
   */
  @Suppress("UNCHECKED_CAST")
  fun forEachPanel(action: (Entity, CompletableFuture<PanelSceneObject>) -> Unit) {
    val sceneObjectSystem = systemManager.findSystem<SceneObjectSystem>()
    panelEntities_.forEach { entity ->
      sceneObjectSystem.getSceneObject(entity)?.also { future ->
        action(entity, future as CompletableFuture<PanelSceneObject>)
      }
    }
  }

  companion object {
    private const val TAG = "PanelCreationSystem"
  }
}
