/*
 * Suspends following for entities while they are grabbed and restores it when they are released.
 * Each execute queries entities whose IsdkGrabbable changed since the last recorded data-model
 * version and that also carry Followable. On grab it saves the entity's prior active flag, and it
 * hands that flag to resetFollowable once the grab state leaves Grabbed.
 */
package com.meta.spatial.isdk

import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityContext
import com.meta.spatial.core.Query
import com.meta.spatial.core.SystemBase
import com.meta.spatial.core.SystemDependencies
import com.meta.spatial.core.SystemDependencyConfig
import com.meta.spatial.toolkit.Followable
import com.meta.spatial.toolkit.FollowableSystem
import com.meta.spatial.toolkit.resetFollowable

internal class IsdkGrabbableFollowableSystem : SystemBase() {

  private var lastUpdateVersion: ULong = 0UL
  /**
   * Holds an entry only between the first change seen as Grabbed and the next change that is not
   * Grabbed.
   */
  private val followableActiveStates: HashMap<Entity, Boolean> = HashMap()

  override fun execute() {
    val query =
        Query.where {
          changedSince(IsdkGrabbable.id, lastUpdateVersion).and(has(Followable.id))
        }
    lastUpdateVersion = EntityContext.getDataModel()!!.lastUpdateVersion
    query.eval().forEach { entity ->
      val grabbable = entity.getComponent<IsdkGrabbable>()
      val followable = entity.getComponent<Followable>()

      // The first change seen while Grabbed saves the active value from before the grab; later
      // changes during the same grab keep it. Following stays switched off while grabbed.
      if (grabbable.grabState == IsdkGrabState.Grabbed) {
        followableActiveStates.putIfAbsent(entity, followable.active)
        followable.active = false
        entity.setComponent(followable)
      } else if (followableActiveStates.containsKey(entity)) {
        val wasActive = followableActiveStates.remove(entity)!!
        resetFollowable(entity, wasActive)
      }
    }
  }

  override fun getDependencies(): SystemDependencies {
    return SystemDependencies(
        mutableSetOf(SystemDependencyConfig(IsdkSystem::class, false)),
        mutableSetOf(SystemDependencyConfig(FollowableSystem::class)),
    )
  }
}
