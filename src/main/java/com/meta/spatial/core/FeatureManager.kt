/*
 * Hands each host lifecycle call to every feature in list order, so an earlier feature always sees
 * a call first. In onCreate, the components of all features are registered before any system, then
 * systems, then each feature's onCreate. Service callbacks that return a value ask every feature
 * and keep the first non-null answer; null means no feature answered. Lookup by class returns the
 * first matching feature or, in findFeature, throws.
 */
package com.meta.spatial.core

import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import kotlin.reflect.KClass

/** Holds the host's features, in registration order, and hands the host's lifecycle to each. */
class FeatureManager(val features: List<SpatialFeature>) {
  /**
   * The property already compiles to getFeatures(), so this function needs another JVM name,
   * featureList, to avoid a clash.
   */
  @JvmName("featureList") fun getFeatures(): List<SpatialFeature> = features

  fun attach(libraryLoader: LibraryLoader) {
    features.forEach { it.attach(libraryLoader) }
  }

  fun preRuntimeOnCreate(savedInstanceState: Bundle?) {
    features.forEach { it.preRuntimeOnCreate(savedInstanceState) }
  }

  /**
   * Registers every feature's components, then its systems: the early and late groups of all
   * features together (this replaces the manager's groups), the others by dependency. Then each
   * feature's onCreate runs.
   */
  fun onCreate(
      componentManager: ComponentManager,
      systemManager: SystemManager,
      savedInstanceState: Bundle?,
  ) {
    for (feature in features) {
      feature.componentsToRegister().forEach { componentManager.registerComponent(it.companion) }
    }
    systemManager.setEarlySystems(features.flatMap { it.earlySystemsToRegister() })
    for (feature in features) {
      feature.systemsToRegister().forEach { systemManager.registerSystem(it) }
    }
    systemManager.setLateSystems(features.flatMap { it.lateSystemsToRegister() })
    features.forEach { it.onCreate(savedInstanceState) }
  }

  fun onStart() = features.forEach { it.onStart() }

  fun onResume() = features.forEach { it.onResume() }

  fun onSceneReady() = features.forEach { it.onSceneReady() }

  fun onVRReady() = features.forEach { it.onVRReady() }

  fun onVRPause() = features.forEach { it.onVRPause() }

  fun onPauseActivity() = features.forEach { it.onPauseActivity() }

  fun onStopActivity() = features.forEach { it.onStopActivity() }

  fun onDestroy() = features.forEach { it.onDestroy() }

  fun onSpatialShutdown() = features.forEach { it.onSpatialShutdown() }

  /** Every feature is called; the first non-null result wins. */
  fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int? =
      features.map { it.onStartCommand(intent, flags, startId) }.firstOrNull { it != null }

  /**
   * map calls every feature before firstOrNull picks, so later features still get the call after
   * one has returned a binder.
   */
  fun finishRuntimeOnBind(intent: Intent): IBinder? =
      features.map { it.finishRuntimeOnBind(intent) }.firstOrNull { it != null }

  fun finishRuntimeOnRebind(intent: Intent) = features.forEach { it.finishRuntimeOnRebind(intent) }

  fun finishRuntimeOnUnbind(intent: Intent): Boolean? =
      features.map { it.finishRuntimeOnUnbind(intent) }.firstOrNull { it != null }

  /**
   * isInstance also matches subclasses; with two matching features, the earlier one in the list is
   * returned.
   */
  fun <T : SpatialFeature> tryFindFeature(clazz: KClass<T>): T? {
    @Suppress("UNCHECKED_CAST")
    return features.firstOrNull { clazz.isInstance(it) } as T?
  }

  fun <T : SpatialFeature> findFeature(clazz: KClass<T>): T =
      tryFindFeature(clazz) ?: throw RuntimeException("Feature ${clazz.simpleName} is not registered.")
}
