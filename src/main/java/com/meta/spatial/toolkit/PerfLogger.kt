package com.meta.spatial.toolkit

import android.os.SystemClock
import android.util.Log
import java.util.concurrent.ConcurrentHashMap

/** Logs how long a labelled piece of work took, from startTiming to endTiming with that label. */
object PerfLogger {
  private const val TAG = "PerfLogger"
  private val starts = ConcurrentHashMap<String, Long>()

  fun startTiming(label: String) {
    starts[label] = SystemClock.elapsedRealtime()
  }

  /** Does nothing for a label that was not started. */
  fun endTiming(label: String) {
    val start = starts.remove(label) ?: return
    Log.d(TAG, "$label: ${SystemClock.elapsedRealtime() - start} ms")
  }
}
