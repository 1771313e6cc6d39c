package com.meta.spatial.core

import android.util.Log

/**
 * Centralized registry for component and attribute IDs.
 *
 * Build-time generated IDs are installed with SpatialIdRegistry.install(). Names missing from the
 * installed maps are auto-assigned at runtime from 1000000 upwards (with a one-time warning).
 */
object SpatialIdRegistry {
  private const val TAG = "SpatialIdRegistry"

  /** Fallback IDs start at 1000000. */
  private const val FALLBACK_OFFSET = 1_000_000

  /**
   * These stay null until install(), and until then every name gets a fallback ID.
   */
  private var componentIds: Map<String, Int>? = null
  private var attributeIds: Map<String, Int>? = null
  private val fallbackIds = HashMap<String, Int>()
  private var fallbackCounter = FALLBACK_OFFSET
  private var fallbackWarningEmitted = false

  /** Install build-time generated component and attribute IDs. */
  fun install(componentMap: Map<String, Int>, attributeMap: Map<String, Int>) {
    componentIds = componentMap
    attributeIds = attributeMap
  }

  /** Get component ID by name. */
  fun component(name: String): Int {
    return componentIds?.get(name) ?: assignFallback("component:$name")
  }

  /** Get attribute ID by component name and attribute name. */
  fun attribute(className: String, propName: String): Int {
    // Attribute entries in the installed map are keyed as "Class.prop".
    val key = "$className.$propName"
    return attributeIds?.get(key) ?: assignFallback("attribute:$key")
  }

  /**
   * Assign a runtime fallback ID when the symbol wasn't covered by the installed map. The warning
   * fires on the first fallback assignment only. IDs assigned this way are unstable across runs
   * and across apps.
   */
  @Synchronized
  private fun assignFallback(label: String): Int {
    if (!fallbackWarningEmitted) {
      fallbackWarningEmitted = true
      val message =
          "SpatialIdRegistry not installed (or '$label' missing from installed map); " +
              "falling back to runtime auto-assignment. IDs are unstable across runs and " +
              "across apps. To get deterministic IDs, adopt the spatial_id_assign Buck macro " +
              "or AssignSpatialIdsTask Gradle task."
      // Fall back to stderr if android.util.Log is unavailable.
      try {
        Log.w(TAG, message)
      } catch (_: RuntimeException) {
        System.err.println("$TAG: $message")
      }
    }
    // A label keeps its first ID for the rest of the run. Components and attributes share one
    // counter, so the first fallback of either kind is 1000000 and the next is 1000001.
    return fallbackIds.getOrPut(label) { fallbackCounter++ }
  }

  /** Reset all registrations. For testing only. */
  @SpatialSDKInternalTestingAPI
  fun reset() {
    componentIds = null
    attributeIds = null
    synchronized(this) {
      fallbackIds.clear()
      // The counter restarts, so the next fallback after reset gets 1000000 again.
      fallbackCounter = FALLBACK_OFFSET
      fallbackWarningEmitted = false
    }
  }
}
