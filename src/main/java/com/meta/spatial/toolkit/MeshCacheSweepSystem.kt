/*
 * Queues sets of mesh tokens, each with a frame countdown, and sweeps them once the countdown runs
 * out. Each execute call moves due entries out under pendingLock, lowers the rest by one, and then
 * calls sweepUnusedMeshes for each due set. If any set was swept, the garbage collector is nudged
 * once. The lock guards the queue, so scheduleSweep and execute can overlap.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.SystemBase
import com.meta.spatial.runtime.NativeHandleCleaner

/**
 * ECS system that advances pending mesh-cache sweep requests and invokes [MeshManager.sweepUnusedMeshes]
 * once the configured frame delay has elapsed.
 */
class MeshCacheSweepSystem(
    val meshManager: MeshManager,
) : SystemBase() {
  private data class PendingSweep(
      val tokens: Set<String>,
      var framesLeft: Int,
  )

  private val pending = mutableListOf<PendingSweep>()
  private val pendingLock = Any()

  /**
   * Schedules a sweep after the configured frame delay.
   */
  fun scheduleSweep(candidateTokens: Set<String>, framesToWait: Int = 2) {
    /**
     * An empty set would sweep nothing, so it is not queued.
     */
    if (candidateTokens.isEmpty()) return
    /**
     * Negative delays are clamped to 0, which makes the sweep due on the next execute.
     */
    val frames = if (framesToWait < 0) 0 else framesToWait
    /**
     * The tokens are copied into a new set, so later changes to the caller's set do not alter the
     * queued sweep.
     */
    synchronized(pendingLock) { pending.add(PendingSweep(candidateTokens.toSet(), frames)) }
  }

  override fun execute() {
    val dueSweeps = mutableListOf<PendingSweep>()
    synchronized(pendingLock) {
      val iterator = pending.iterator()
      while (iterator.hasNext()) {
        val sweep = iterator.next()
        // With framesToWait 2, the first two execute calls lower the count to 1 and then 0, and
        // the third call runs the sweep.
        if (sweep.framesLeft <= 0) {
          dueSweeps.add(sweep)
          iterator.remove()
        } else {
          sweep.framesLeft -= 1
        }
      }
    }

    // Sweeps run after the lock is released, so sweepUnusedMeshes never runs while pendingLock is
    // held.
    for (sweep in dueSweeps) {
      meshManager.sweepUnusedMeshes(sweep.tokens)
    }

    if (dueSweeps.isNotEmpty()) {
      NativeHandleCleaner.nudgeGc()
    }
  }

  override fun destroy() {
    synchronized(pendingLock) {
      // Sweeps still pending are dropped without being run.
      pending.clear()
    }
    super.destroy()
  }
}
