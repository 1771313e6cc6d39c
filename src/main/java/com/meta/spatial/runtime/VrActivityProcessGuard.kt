package com.meta.spatial.runtime

import android.app.Activity
import android.os.Process

/**
 * Process-level guard that rejects a second VR Activity instance from driving VR.
 */
public object VrActivityProcessGuard {
  @Volatile private var active: VrActivityProcessContext? = null
  @Volatile private var activeIdentity: Int? = null

  /**
   * Records [activity] as the active VR Activity in this process, or throws
   * [VrActivityDuplicateException] if a *different* instance is already
   * active. Repeated calls with the same Activity instance succeed.
   */
  @Synchronized
  public fun acquire(activity: Activity) {
    // Instances are told apart by identity hash, not equals().
    val identity = System.identityHashCode(activity)
    val current =
        VrActivityProcessContext(
            Process.myPid(),
            activity.javaClass.name,
            activity.taskId,
            activity.isTaskRoot,
            "0x${activity.intent?.flags?.toString(16) ?: "0"}",
        )
    // Re-acquiring with the same instance replaces the record with fresh task and intent details.
    val existing = active
    if (existing != null && activeIdentity != identity) {
      throw VrActivityDuplicateException(
          "Multiple VR activities in same process. " +
              "existing=$existing current=$current")
    }
    active = current
    activeIdentity = identity
  }

  /**
   * Clears the active-instance record if [activity] is the one that acquired it.
   * No-op otherwise.
   */
  @Synchronized
  public fun release(activity: Activity) {
    if (active == null) return
    val identity = System.identityHashCode(activity)
    // A release from a different instance is ignored, so it cannot clear the active instance's
    // record.
    if (activeIdentity != identity) return
    active = null
    activeIdentity = null
  }
}
