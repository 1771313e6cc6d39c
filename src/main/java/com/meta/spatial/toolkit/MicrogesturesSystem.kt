/*
 * On each execute, reads the Microgestures component on every local entity and reports each left-
 * or right-hand gesture bit whose state changed to all registered callbacks. Callers register a
 * lambda with addListener, keep the returned handle and pass it to removeListener to stop the
 * calls. Ids come from an atomic counter that starts its handouts at 1.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.Query
import com.meta.spatial.core.SystemBase
import com.meta.spatial.runtime.MicrogestureBits
import java.util.concurrent.atomic.AtomicLong

class MicrogesturesSystem : SystemBase() {
  private var currentMicrogestureState: Int = 0
  private val listenerIdCounter = AtomicLong(0)
  private val listeners = mutableMapOf<Long, (Int, Boolean) -> Unit>()

  fun addListener(listener: (Int, Boolean) -> Unit): MicrogestureListenerHandle {
    val newId = listenerIdCounter.incrementAndGet()
    listeners.put(newId, listener)
    return MicrogestureListenerHandle(newId)
  }

  fun removeListener(handle: MicrogestureListenerHandle): Boolean {
    // Returns false when the handle's id is not registered, for example when it was already
    // removed.
    return listeners.remove(handle.id) != null
  }

  override fun execute() {
    for (gestureEntity in Query.where { has(Microgestures.id) }.filter { isLocal() }.eval()) {
      val gesturesComponent = gestureEntity.getComponent<Microgestures>()

      val changedState = gesturesComponent.changedMicrogestures

      // This value is overwritten for each entity, so with several local entities it ends up
      // holding the state of the last one the query yields.
      currentMicrogestureState = gesturesComponent.microgestureState

      // Notify listeners for every gesture bit whose state changed
      listOf(
              MicrogestureBits.LeftMicrogestureSwipeLeft,
              MicrogestureBits.LeftMicrogestureSwipeRight,
              MicrogestureBits.LeftMicrogestureSwipeForward,
              MicrogestureBits.LeftMicrogestureSwipeBack,
              MicrogestureBits.LeftMicrogestureTapThumb,
              MicrogestureBits.RightMicrogestureSwipeLeft,
              MicrogestureBits.RightMicrogestureSwipeRight,
              MicrogestureBits.RightMicrogestureSwipeForward,
              MicrogestureBits.RightMicrogestureSwipeBack,
              MicrogestureBits.RightMicrogestureTapThumb,
          )
          .forEach { microgestureBit: Int ->
            if (microgestureBit and changedState != 0) {
              // For example, if changedState contains the SwipeLeft bit and the state mask also
              // contains it, every listener gets (SwipeLeft, true). If the state mask lacks it,
              // they get (SwipeLeft, false).
              val currentState = (currentMicrogestureState and microgestureBit) != 0
              listeners.forEach { (_, listener) -> listener(microgestureBit, currentState) }
            }
          }
    }
  }
}
