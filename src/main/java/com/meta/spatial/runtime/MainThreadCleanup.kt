package com.meta.spatial.runtime

import android.os.Handler
import android.os.Looper

/** Runs cleanup of native-backed objects on the main thread, wherever it is requested from. */
object MainThreadCleanup {
  private val mainHandler = Handler(Looper.getMainLooper())

  fun <T> scheduleCleanup(target: T, cleanup: (T) -> Unit) {
    mainHandler.post { cleanup(target) }
  }
}
