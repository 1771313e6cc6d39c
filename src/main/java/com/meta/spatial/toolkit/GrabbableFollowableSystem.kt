/*
 * Switches off an entity's Followable while its Grabbable reports a grab, and on release passes
 * the pre-grab active state to resetFollowable. Each run visits only entities with Followable
 * whose Grabbable changed since the previous run. followableActiveStates carries the saved state
 * from the grab run to the release run.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityContext
import com.meta.spatial.core.Query
import com.meta.spatial.core.SystemBase
import com.meta.spatial.core.SystemDependencies
import com.meta.spatial.core.SystemDependencyConfig

@Deprecated(
    message =
        "This system is deprecated and has been replaced by IsdkGrabbableFollowableSystem. To use this system instead, change the inputSystemType argument on VrFeature.",
)
public class GrabbableFollowableSystem : SystemBase() {
  private var lastUpdateVersion: ULong = 0UL
  private val followableActiveStates = hashMapOf<Entity, Boolean>()
  override fun execute() {
    val query =
        Query.where { changedSince(Grabbable.id, lastUpdateVersion) and has(Followable.id) }
    // Read before the loop, so Grabbable changes made after this point, including during
    // iteration, are picked up on the next run.
    lastUpdateVersion = EntityContext.getDataModel()!!.lastUpdateVersion
    for (entity in query.eval()) {
      val grabbable = entity.getComponent<Grabbable>()
      val followable = entity.getComponent<Followable>()
      if (grabbable.isGrabbed) {
        // Remembers the state from before the grab so release can restore it instead of forcing it
        // on; a later change during the same grab keeps it.
        followableActiveStates.putIfAbsent(entity, followable.active)
        followable.active = false
        entity.setComponent(followable)
      } else {
        // Only entities with a saved state are restored; a release seen without an earlier grab
        // leaves Followable untouched.
        followableActiveStates.remove(entity)?.let { initialFollowableActiveState ->
          resetFollowable(entity, initialFollowableActiveState)
        }
      }
    }
  }

  override fun getDependencies(): SystemDependencies =
        SystemDependencies(
            mutableSetOf(SystemDependencyConfig(GrabbableSystem::class, false)),
            mutableSetOf(SystemDependencyConfig(FollowableSystem::class)),
        )
}
