package com.meta.spatial.isdk

import com.meta.spatial.core.Entity

/**
 * Lets another system (such as locomotion) claim the controllers: while [areControllersInUse]
 * returns true, [IsdkSystem] skips its tick, and it reports each controller that is selecting or
 * scrolling through [setControllerInputResult].
 */
interface ExternalControllerInputHandler {
  fun areControllersInUse(): Boolean

  fun setControllerInputResult(entity: Entity, consumed: Boolean)
}
