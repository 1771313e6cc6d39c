package com.meta.spatial.core

import android.content.Intent
import android.os.Bundle
import android.os.IBinder

/**
 * A unit of engine or app functionality that a VrActivity or VrService hosts: the components and
 * systems it registers, and the host's lifecycle, handed on by the FeatureManager.
 */
interface SpatialFeature {
  /** Called first, with the host that loads native libraries for this feature. */
  fun attach(libraryLoader: LibraryLoader) {}

  fun registerRequiredOpenXRExtensions(): List<String> = listOf()

  fun componentsToRegister(): List<ComponentRegistration> = listOf()

  /** Systems that run before all the others, in list order. */
  fun earlySystemsToRegister(): List<SystemBase> = listOf()

  /** Systems ordered by their dependencies. */
  fun systemsToRegister(): List<SystemBase> = listOf()

  /** Systems that run after all the others, in list order. */
  fun lateSystemsToRegister(): List<SystemBase> = listOf()

  /** Called after the engine library is loaded and before the runtime is created. */
  fun preRuntimeOnCreate(savedInstanceState: Bundle?) {}

  /** Called once the feature's components and systems are registered. */
  fun onCreate(savedInstanceState: Bundle?) {}

  fun onStart() {}

  fun onResume() {}

  fun onSceneReady() {}

  fun onVRReady() {}

  fun onVRPause() {}

  fun onPauseActivity() {}

  fun onStopActivity() {}

  fun onDestroy() {}

  fun onSpatialShutdown() {}

  /** A service host's onStartCommand; null leaves the result to the host. */
  fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int? = null

  /** A service host's onBind; null leaves the binder to the host. */
  fun finishRuntimeOnBind(intent: Intent): IBinder? = null

  fun finishRuntimeOnRebind(intent: Intent) {}

  /** A service host's onUnbind; null leaves the result to the host. */
  fun finishRuntimeOnUnbind(intent: Intent): Boolean? = null
}
