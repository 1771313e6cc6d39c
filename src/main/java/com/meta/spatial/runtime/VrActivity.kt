/*
 * Hosts a spatial scene inside an Android activity and drives its lifecycle, frame loop, splash
 * hold, controller input and introspection dump. onCreate builds the FeatureManager from
 * registered features, loads the native library, then creates and initializes the SpatialInterface
 * and wires EntityContext to this activity's managers; later lifecycle callbacks forward to the
 * features. Choreographer frames go through doFrame into the FramePhaseController, whose callbacks
 * mark the scene ready once graphics report ready, then run onSceneTick and commit the spatial
 * tick. On resume, a splash hold registered with holdSplashScreenUntil suspends frame submission
 * until its future completes or its timeout fires. Teardown happens once in destroyVrResources,
 * reached from onPause or onStop while finishing, or from onDestroy.
 */
package com.meta.spatial.runtime

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.input.InputManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Choreographer
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import com.meta.spatial.core.ComponentManager
import com.meta.spatial.core.DataModel
import com.meta.spatial.core.DoNotStrip
import com.meta.spatial.core.EntityContext
import com.meta.spatial.core.FeatureManager
import com.meta.spatial.core.FrameTiming
import com.meta.spatial.core.LibraryLoader
import com.meta.spatial.core.SpatialContext
import com.meta.spatial.core.SpatialFeature
import com.meta.spatial.core.SpatialIdsBootstrap
import com.meta.spatial.core.SpatialInterface
import com.meta.spatial.core.SpatialLogger
import com.meta.spatial.core.SpatialSDKExperimentalAPI
import com.meta.spatial.core.SystemManager
import com.meta.spatial.core.TraceUtils
import com.meta.spatial.introspection.DumpFormatter
import com.meta.spatial.introspection.IntrospectionRegistry
import com.meta.spatial.introspection.NativeIntrospectionRegistry
import com.meta.spatial.introspection.NodeMetadata
import com.meta.spatial.introspection.Value
import java.io.FileDescriptor
import java.io.PrintWriter
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.reflect.KClass

/**
 * Implements Choreographer.FrameCallback so that doFrame receives the frames posted by the phase
 * controller, and LibraryLoader so that the native library is loaded through loadLibrary.
 */
public open class VrActivity :
    Activity(), Choreographer.FrameCallback, LibraryLoader {
  /**
   * onCreate appends each feature's list to this one and passes the whole list to spatial.init,
   * without removing duplicates.
   */
  public open fun registerRequiredOpenXRExtensions(): List<String> {
    return emptyList()
  }

  /**
   * Read on every resume, pause and session-state change, so the mode chosen here decides whether
   * audio focus follows onResume and onPause or follows the OpenXR session's moves into and out of
   * FOCUSED.
   */
  public open fun audioPauseMode(): AudioPauseMode = AudioPauseMode.ACTIVITY_FOCUS

  /**
   * Both lists are read once in onCreate, and system features come first in the list given to
   * FeatureManager.
   */
  public open fun registerSystemFeatures(): List<SpatialFeature> = emptyList()

  public open fun registerFeatures(): List<SpatialFeature> = emptyList()


  /**
   * Until onCreate replaces featureManager, it holds an empty feature list, so lookups made
   * earlier see no features.
   */
  public fun <T : SpatialFeature> tryFindFeature(clazz: KClass<T>): T? =
    featureManager.tryFindFeature(clazz)

  public fun <T : SpatialFeature> findFeature(clazz: KClass<T>): T =
    featureManager.findFeature(clazz)

  /**
   * The reified overloads only supply T::class to the KClass versions above.
   */
  public inline fun <reified T : SpatialFeature> tryFindFeature(): T? =
    tryFindFeature(T::class)

  public inline fun <reified T : SpatialFeature> findFeature(): T =
    findFeature(T::class)

  /**
   * When null, the EntityContext base href falls back to the application cache directory.
   */
  private var baseHref: String? = null
  private var isVrActive = false
  private var isResumed = false
  /**
   * Wall-clock milliseconds of the last onVRPause, read by shouldRearmFrameLoop.
   */
  private var vrPauseTime: Long = 0
  /**
   * Set only by destroyVrResources; once true it stops the frame loop from continuing and
   * suppresses later feature pause and stop callbacks.
   */
  private var isDestroyed = false
  /**
   * Ensures the splash hand-off completes at most once; it is read outside splashLock and written
   * inside it.
   */
  private var didHandOffSplashScreen = false
  /**
   * splashComplete and requestedSplashHoldMs are set together by holdSplashScreenUntil,
   * splashReleased only by releaseSplash, all under splashLock.
   */
  private var splashComplete: CompletableFuture<Unit>? = null
  private var requestedSplashHoldMs: Long = 0
  private var splashReleased = false
  /**
   * scene and spatialContext are given this instance at construction, so assigning a new value to
   * spatial later does not reach them.
   */
  protected var spatial: SpatialInterface = SpatialInterface()
  public val spatialContext: SpatialContext = SpatialContext(this, spatial)
  public val scene: Scene = Scene(spatial)
  @JvmField
  public val componentManager: ComponentManager = ComponentManager()
  @JvmField
  public val systemManager: SystemManager = SystemManager()
  private var featureManager: FeatureManager = FeatureManager(emptyList())
  /**
   * Volatile because it is read by frame callbacks and written inside posted main-thread work; it
   * moves from WAITING_FOR_GRAPHICS to READY, or to FAILED if onSceneReady throws.
   */
  @Volatile
  private var sceneReadyState: SceneReadyState = SceneReadyState.WAITING_FOR_GRAPHICS
  /**
   * Keeps at most one readiness check queued on the main handler at a time.
   */
  private val sceneReadyPostPending = AtomicBoolean(false)
  private val mainHandler: Handler = Handler(Looper.getMainLooper())
  private var lastSessionState = SessionState.UNKNOWN
  private var inputManager: InputManager? = null
  private var inputDeviceListener: InputManager.InputDeviceListener? = null

  /**
   * Bridges the phase controller to this activity: it reads frame rate and timing from the scene
   * and the spatial interface, and calls back for ticks, commits and Choreographer registration.
   */
  private val phaseController = FramePhaseController(
      object : FramePhaseController.Callbacks {
        override fun getConfirmedFrameRate(): Float = scene.getConfirmedFrameRate()
        override fun getFrameTiming(): FrameTiming = spatial.getFrameTiming()
        override fun shouldContinueFrameLoop(): Boolean = !isFinishing && !isDestroyed
        // Example: after onVRPause at time t, with the activity neither resumed nor VR-active, the
        // loop still rearms at t+400 ms but not at t+1200 ms.
        override fun shouldRearmFrameLoop(): Boolean = isResumed || isVrActive ||
            (System.currentTimeMillis() - vrPauseTime < TIME_TO_ALLOW_OPENXR_TO_SETTLE)

        override fun onSceneTick() {
          // Ticks are skipped while paused; FAILED never ticks, and WAITING_FOR_GRAPHICS ticks
          // only when tryMarkSceneReady marks readiness synchronously.
          if (!isResumed) return
          if (sceneReadyState == SceneReadyState.READY ||
              (sceneReadyState == SceneReadyState.WAITING_FOR_GRAPHICS && tryMarkSceneReady())) {
            TraceUtils.beginSection("onSceneTick")
            try {
              this@VrActivity.onSceneTick()
            } finally {
              TraceUtils.endSection()
            }
          }
        }

        override fun commit() {
          // Nothing is committed until the scene is READY; isResumed is passed through on every
          // commit.
          if (sceneReadyState != SceneReadyState.READY) return
          spatial.tick(isResumed)
        }

        override fun postChoreographerFrame() {
          Choreographer.getInstance().postFrameCallback(this@VrActivity)
        }

        override fun removeChoreographerFrame() {
          Choreographer.getInstance().removeFrameCallback(this@VrActivity)
        }

        // Phase sync is reported as supported only when the scene runs on the MHE runtime.
        override fun isPhaseSyncSupported(): Boolean =
            scene.getRuntimeName() == GraphicsRuntimeName.MHE
      }
  )

  private val splashLock = Any()

  // Logs a message with fields when the level is enabled for this activity's logger.
  private inline fun log(
      level: SpatialLogger.Level,
      entry: () -> Pair<String, Map<String, Any?>>,
  ) {
    if (SpatialLogger.isLoggable(level, logger.category)) {
      val (message, fields) = entry()
      SpatialLogger.log(level, logger.category, logger.scopeName, message, fields)
    }
  }

  // Logs an error with the exception's type, message and stack trace added to the fields.
  private inline fun logException(
      e: Throwable,
      entry: () -> Pair<String, Map<String, Any?>>,
  ) {
    if (SpatialLogger.isLoggable(SpatialLogger.Level.ERROR, logger.category)) {
      val (message, fields) = entry()
      SpatialLogger.log(
          SpatialLogger.Level.ERROR,
          logger.category,
          logger.scopeName,
          message,
          fields + mapOf(
              "exception" to e::class.simpleName,
              "exceptionMessage" to e.message,
              "stackTrace" to Log.getStackTraceString(e)
          )
      )
    }
  }

  /**
   * Returns true only when readiness was marked right here on the main thread. Off the main thread
   * it queues one check and returns false, so the current tick is skipped and a later tick sees
   * READY. If posting fails, the pending flag is cleared so that the next tick can try again.
   */
  private fun tryMarkSceneReady(): Boolean {
    if (!spatial.isGraphicsReady()) {
      return false
    }
    if (Looper.myLooper() == Looper.getMainLooper()) {
      markSceneReady()
      return true
    }

    if (sceneReadyPostPending.compareAndSet(false, true)) {
      val posted = mainHandler.post {
        sceneReadyPostPending.set(false)
        // Rechecked on the main thread because the state or graphics readiness may have changed
        // between posting and running.
        if (
            sceneReadyState == SceneReadyState.WAITING_FOR_GRAPHICS &&
                spatial.isGraphicsReady()
        ) {
          markSceneReady()
        }
      }
      if (!posted) {
        sceneReadyPostPending.set(false)
      }
    }
    return false
  }

  /**
   * READY is set only after onSceneReady returns; if it throws, the state becomes FAILED and the
   * error propagates, so onSceneReady is never retried.
   */
  private fun markSceneReady() {
    try {
      onSceneReady()
      sceneReadyState = SceneReadyState.READY
    } catch (throwable: Throwable) {
      sceneReadyState = SceneReadyState.FAILED
      throw throwable
    }
  }

  /**
   * Runs from onResume. With no hold registered and graphics still pending, it returns without
   * marking the hand-off, so a later resume retries. With no hold and the scene READY or FAILED,
   * or with the hold already released, it only marks the hand-off. Otherwise it suspends frame
   * submission and schedules completion. Example: a 3000 ms hold completes after 3000 ms unless
   * the caller completes the future first.
   */
  private fun handOffSplashScreen() {
    if (didHandOffSplashScreen) {
      return
    }

    val splashCompleteToReleaseAfterDelay: CompletableFuture<Unit>
    val requestedDelayMs: Long
    synchronized(splashLock) {
      val completion = splashComplete
      val stillWaitingForGraphics = completion == null &&
          sceneReadyState == SceneReadyState.WAITING_FOR_GRAPHICS
      if (stillWaitingForGraphics) {
        return
      }

      didHandOffSplashScreen = true
      if (splashReleased || completion == null) {
        return
      }

      scene.setSuspendFrameSubmission(true)
      splashCompleteToReleaseAfterDelay = completion
      requestedDelayMs = requestedSplashHoldMs
    }

    // Posted outside the lock; if the caller already completed the future, complete does nothing,
    // and releaseSplash ignores repeated calls.
    mainHandler.postDelayed({ splashCompleteToReleaseAfterDelay.complete(Unit) }, requestedDelayMs)
  }

  /**
   * May run on whichever thread completes the future; only the first call resumes frame
   * submission.
   */
  private fun releaseSplash() {
    synchronized(splashLock) {
      if (splashReleased) {
        return
      }

      splashReleased = true
      scene.setSuspendFrameSubmission(false)
    }
  }

  private fun scheduleFrame() {
    phaseController.start()
  }

  public override fun loadLibrary(name: String) {
    System.loadLibrary(name)
  }

  /**
   * The theme is applied before super.onCreate, and the features are built and given
   * preRuntimeOnCreate after the native library loads but before super.onCreate. If any step after
   * the process guard is acquired throws, the finally block clears EntityContext and releases the
   * guard, then the exception propagates.
   */
  protected override fun onCreate(savedInstanceState: Bundle?) {
    applyDefaultImmersiveTheme()
    SpatialIdsBootstrap.installIfPresent(this)
    SpatialLogger.execStart(
        "ACTIVITY_CREATE",
        mapOf("activity" to this::class.java.simpleName)
    )
    log(SpatialLogger.Level.INFO) {
      "onCreate started" to mapOf(
          "activity" to this::class.java.simpleName,
          "isFinishing" to isFinishing
      )
    }
    // Stays "unknown" when the manifest meta-data is missing or the package lookup fails.
    var spatialSDKVersion = "unknown"
    try {
      val appInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
      spatialSDKVersion = appInfo.metaData?.getString("com.meta.spatial.SDK_VERSION") ?: spatialSDKVersion

      if (appInfo.metaData?.getString("com.meta.spatial.SDK_VERSION") == null) {
        log(SpatialLogger.Level.WARN) { "SDK version meta-data not found in merged manifest" to emptyMap() }
      }
    } catch (e: PackageManager.NameNotFoundException) {
      logException(e) { "Failed to read application info for SDK version" to mapOf("packageName" to packageName) }
    }
    Log.i(TAG, "Spatial SDK Version: $spatialSDKVersion")

    featureManager = FeatureManager(registerSystemFeatures() + registerFeatures())
    featureManager.attach(this)

    loadLibrary("MetaSpatialSDK")
    featureManager.preRuntimeOnCreate(savedInstanceState)

    super.onCreate(savedInstanceState)
    VrActivityProcessGuard.acquire(this)
    var initialized = false
    try {
      registerGameControllerManagement()
      spatial.create()
      EntityContext.setGetDataModel { spatial.dataModel }
      EntityContext.setGetComponentManager { componentManager }
      EntityContext.setGetSystemManager { systemManager }
      EntityContext.setGetBaseHref {
        baseHref?.let { Uri.parse("file://$it/") }
            ?: Uri.parse("file://${applicationContext.cacheDir.canonicalPath}/")
      }

      // The activity's extensions come first, followed by each feature's extensions in feature
      // order.
      var extensions = registerRequiredOpenXRExtensions()
      for (feature in featureManager.getFeatures()) {
        extensions = extensions + feature.registerRequiredOpenXRExtensions()
      }
      val renderConfig = renderConfiguration()
      spatial.init(this, useVolumes(), renderConfig.suggestRenderSizeScale, extensions)
      SceneAudioAsset.setSpatialInterface(spatial)
      // Associate scene with system manager
      systemManager.associateScene(scene)

      // initialized is set only after features have received onCreate, so a failure inside that
      // call also triggers the cleanup.
      featureManager.onCreate(componentManager, systemManager, savedInstanceState)
      initialized = true
    } finally {
      if (!initialized) {
        EntityContext.clear()
        VrActivityProcessGuard.release(this)
      }
    }
  }

  /**
   * A theme id of 0 means none was declared; the default is applied only when neither the activity
   * nor the application declares one, and a failed lookup leaves the theme unchanged.
   */
  private fun applyDefaultImmersiveTheme() {
    val activityInfo =
        try {
          packageManager.getActivityInfo(ComponentName(this, javaClass.name), 0)
        } catch (e: PackageManager.NameNotFoundException) {
          logException(e) { "Failed to read activity info; leaving the theme as declared" to mapOf("activity" to javaClass.name) }
          return
        }
    val hasDeclaredTheme =
        activityInfo.theme != 0 || activityInfo.applicationInfo.theme != 0
    if (hasDeclaredTheme) {
      return
    }

    setTheme(DEFAULT_IMMERSIVE_THEME)
    log(SpatialLogger.Level.INFO) { "No android:theme declared; applied the SDK default immersive theme" to mapOf("activity" to this::class.java.simpleName) }
  }

  public override fun onStart() {
    log(SpatialLogger.Level.INFO) { "onStart" to mapOf(
        "activity" to this::class.java.simpleName,
        "isFinishing" to isFinishing,
        "isChangingConfigurations" to isChangingConfigurations
    ) }
    super.onStart()
    featureManager.onStart()
  }

  public override fun onResume() {
    log(SpatialLogger.Level.INFO) { "onResume" to mapOf(
        "activity" to this::class.java.simpleName,
        "isFinishing" to isFinishing,
        "sceneReadyState" to sceneReadyState.name
    ) }
    super.onResume()
    isResumed = true
    if (audioPauseMode() == AudioPauseMode.ACTIVITY_FOCUS) {
      scene.setAudioFocused(true)
    }
    featureManager.onResume()
    // Related properties: sceneReadyState, splashComplete, didHandOffSplashScreen.
    handOffSplashScreen()

    // Each resume starts the phase controller again, after the features have resumed and the
    // splash hand-off has been attempted.
    scheduleFrame()
  }

  public override fun onPostResume() {
    log(SpatialLogger.Level.INFO) { "onPostResume" to mapOf(
        "activity" to this::class.java.simpleName,
        "isFinishing" to isFinishing
    ) }
    super.onPostResume()
    // Systems are re-sorted on every post-resume, not only the first.
    systemManager.sortSystems()
    SpatialLogger.execFinish("ACTIVITY_CREATE", mapOf("activity" to this::class.java.simpleName))
  }

  /**
   * Called on the main thread from markSceneReady; an override that skips super leaves the
   * features without onSceneReady.
   */
  public open fun onSceneReady() {
    SpatialLogger.execStart("SCENE_READY", mapOf("activity" to this::class.java.simpleName))
    featureManager.onSceneReady()
    SpatialLogger.execFinish("SCENE_READY", mapOf("activity" to this::class.java.simpleName))
  }

  /**
   * The timeout is clamped to 0 through SPLASH_MAX_HOLD_MS (20000 becomes 15000, and -5 becomes 0,
   * which returns false). Only the first hold registered before release is accepted. If the future
   * is already complete, whenComplete runs releaseSplash at once, and the hand-off then finds the
   * splash released and does not suspend frames.
   */
  @SpatialSDKExperimentalAPI
  public fun holdSplashScreenUntil(
      splashComplete: CompletableFuture<Unit>,
      timeout: Long = SPLASH_MAX_HOLD_MS,
  ): Boolean {
    val requestedTimeoutMs = timeout.coerceIn(0L, SPLASH_MAX_HOLD_MS)
    if (requestedTimeoutMs == 0L) {
      return false
    }

    synchronized(splashLock) {
      if (splashReleased || this.splashComplete != null) {
        return false
      }
      this.splashComplete = splashComplete
      requestedSplashHoldMs = requestedTimeoutMs
    }
    splashComplete.whenComplete { _, _ -> releaseSplash() }
    return true
  }

  /**
   * isVrActive keeps the frame loop rearming even when the activity is not resumed.
   */
  public open fun onVRReady() {
    isVrActive = true
    SpatialLogger.execFinish("VR_READY", mapOf("activity" to this::class.java.simpleName))
    log(SpatialLogger.Level.INFO) { "VR session ready - entering immersive mode" to mapOf(
        "activity" to this::class.java.simpleName,
        "isFinishing" to isFinishing
    ) }
    featureManager.onVRReady()
  }

  /**
   * Features are notified before the pause time is recorded, which starts the rearm window read by
   * shouldRearmFrameLoop.
   */
  public open fun onVRPause() {
    log(SpatialLogger.Level.INFO) { "VR session paused - exiting immersive mode" to mapOf(
        "activity" to this::class.java.simpleName,
        "isFinishing" to isFinishing
    ) }
    featureManager.onVRPause()
    vrPauseTime = System.currentTimeMillis()
    isVrActive = false
  }

  public open fun onRecenter(isUserInitiated: Boolean) {
    log(SpatialLogger.Level.INFO) { "Recenter event" to mapOf(
        "activity" to this::class.java.simpleName,
        "isUserInitiated" to isUserInitiated,
        "isFinishing" to isFinishing
    ) }
  }

  /**
   * Entry point for a raw integer state; DoNotStrip keeps it from being removed by shrinking, and
   * it converts the value through SessionState.fromValue.
   */
  @DoNotStrip
  public open fun internalOnSessionStateChanged(stateValue: Int) {
    onSessionStateChanged(SessionState.fromValue(stateValue))
  }

  public open fun onSessionStateChanged(state: SessionState) {
    log(SpatialLogger.Level.INFO) { "OpenXR session state changed" to mapOf(
        "newState" to state.name,
        "previousState" to lastSessionState.name,
        "activity" to this::class.java.simpleName,
        "isFinishing" to isFinishing
    ) }

    // Only transitions change focus: FOCUSED to any other state unfocuses audio, any other state
    // to FOCUSED focuses it, and repeated states do nothing.
    if (audioPauseMode() == AudioPauseMode.OPENXR_FOCUS) {
      val previousSessionHadFocus = lastSessionState == SessionState.FOCUSED
      val currentSessionHasFocus = state == SessionState.FOCUSED
      if (previousSessionHadFocus && !currentSessionHasFocus) {
        scene.setAudioFocused(false)
      } else if (!previousSessionHadFocus && currentSessionHasFocus) {
        scene.setAudioFocused(true)
      }
    }

    // Updated in every audio mode, so the comparison stays current if the mode changes.
    lastSessionState = state
  }

  public open fun onHMDMounted() {
    log(SpatialLogger.Level.INFO) { "HMD mounted - user wearing headset" to mapOf(
        "activity" to this::class.java.simpleName,
        "isFinishing" to isFinishing
    ) }
  }

  public open fun onHMDUnmounted() {
    log(SpatialLogger.Level.INFO) { "HMD unmounted - user removed headset" to mapOf(
        "activity" to this::class.java.simpleName,
        "isFinishing" to isFinishing
    ) }
  }

  /**
   * A device counts as a controller when its sources contain every bit of SOURCE_GAMEPAD or of
   * SOURCE_JOYSTICK. If no InputManager is available, the failure is logged and no controllers are
   * tracked.
   */
  private fun registerGameControllerManagement() {
    inputManager = getSystemService(Context.INPUT_SERVICE) as InputManager?
    val listener =
        object : InputManager.InputDeviceListener {
          override fun onInputDeviceAdded(deviceId: Int) {
            val device = InputDevice.getDevice(deviceId)
            if (
                device != null &&
                    ((device.sources and InputDevice.SOURCE_GAMEPAD) ==
                        InputDevice.SOURCE_GAMEPAD ||
                        (device.sources and InputDevice.SOURCE_JOYSTICK) ==
                            InputDevice.SOURCE_JOYSTICK)
            ) {
              log(SpatialLogger.Level.DEBUG) { "Game controller connected" to mapOf(
                  "deviceId" to deviceId,
                  "action" to "added"
              ) }
              gameControllerDeviceIds.add(deviceId)
            }
          }

          override fun onInputDeviceRemoved(deviceId: Int) {
            log(SpatialLogger.Level.DEBUG) { "Game controller disconnected" to mapOf(
                "deviceId" to deviceId,
                "action" to "removed"
            ) }
            gameControllerDeviceIds.remove(deviceId)
          }

          override fun onInputDeviceChanged(deviceId: Int) {
            // Removing first means a device whose sources no longer match drops out of the set,
            // but its pinned handler entry stays in place.
            gameControllerDeviceIds.remove(deviceId)
            val device = InputDevice.getDevice(deviceId)
            if (
                device != null &&
                    ((device.sources and InputDevice.SOURCE_GAMEPAD) ==
                        InputDevice.SOURCE_GAMEPAD ||
                        (device.sources and InputDevice.SOURCE_JOYSTICK) ==
                            InputDevice.SOURCE_JOYSTICK)
            ) {
              log(SpatialLogger.Level.DEBUG) { "Game controller changed" to mapOf(
                  "deviceId" to deviceId,
                  "action" to "changed"
              ) }
              gameControllerDeviceIds.add(deviceId)
            }
          }
        }
    inputDeviceListener = listener
    inputManager?.registerInputDeviceListener(listener, null)
        ?: run {
          log(SpatialLogger.Level.ERROR) { "InputManager unavailable - game controller input will not work" to emptyMap() }
        }
  }

  /**
   * Runs synchronously on the main thread; from any other thread it queues the runnable through a
   * new main-looper Handler.
   */
  public fun runOnMainThread(runnable: Runnable) {
    if (Looper.getMainLooper().thread == Thread.currentThread()) {
      runnable.run()
    } else {
      Handler(Looper.getMainLooper()).post(runnable)
    }
  }

  public open fun renderConfiguration(): RenderConfiguration = RenderConfiguration()

  public override fun doFrame(frameTimeNanos: Long) {
    TraceUtils.beginSection("doFrame")
    try {
      phaseController.onFrame(frameTimeNanos)
    } finally {
      TraceUtils.endSection()
    }
  }

  public open fun onSpatialShutdown() {
    log(SpatialLogger.Level.INFO) { "Spatial shutdown initiated" to mapOf(
        "activity" to this::class.java.simpleName,
        "isFinishing" to isFinishing
    ) }
  }

  /**
   * The isDestroyed check makes teardown run once. Features are stopped and destroyed before the
   * shutdown hooks and system destruction. The data model is destroyed only if it was initialized,
   * and the finally block clears EntityContext and releases the process guard even if
   * spatial.destroy throws.
   */
  private fun destroyVrResources() {
    if (isDestroyed) {
      return
    }
    isDestroyed = true
    log(SpatialLogger.Level.INFO) { "Destroying VR resources" to mapOf(
        "activity" to this::class.java.simpleName,
        "isFinishing" to isFinishing
    ) }
    phaseController.stop()
    inputDeviceListener?.let { listener -> inputManager?.unregisterInputDeviceListener(listener) }
    inputDeviceListener = null
    featureManager.onStopActivity()
    featureManager.onDestroy()
    onSpatialShutdown()
    featureManager.onSpatialShutdown()
    systemManager.destroy()
    try {
      spatial.destroy()
      if (spatial.isDataModelInitialized()) {
        getDataModel().destroy()
      }
    } finally {
      EntityContext.clear()
      VrActivityProcessGuard.release(this)
    }
  }

  /**
   * When finishing, teardown runs here instead of waiting for onDestroy.
   */
  public override fun onPause() {
    log(SpatialLogger.Level.INFO) { "onPause" to mapOf(
        "activity" to this::class.java.simpleName,
        "isFinishing" to isFinishing,
        "isChangingConfigurations" to isChangingConfigurations,
        "audioPauseMode" to audioPauseMode().name
    ) }
    super.onPause()
    isResumed = false
    if (audioPauseMode() == AudioPauseMode.ACTIVITY_FOCUS) {
      scene.setAudioFocused(false)
    }
    if (!isDestroyed) {
      featureManager.onPauseActivity()
    }

    if (isFinishing) {
      destroyVrResources()
    }
  }

  public override fun onStop() {
    log(SpatialLogger.Level.INFO) { "onStop" to mapOf(
        "activity" to this::class.java.simpleName,
        "isFinishing" to isFinishing
    ) }
    super.onStop()
    // Features get no stop callback once VR resources are gone.
    if (!isDestroyed) {
      featureManager.onStopActivity()
    }

    if (isFinishing) {
      destroyVrResources()
    }
  }

  protected override fun onDestroy() {
    log(SpatialLogger.Level.INFO) { "onDestroy" to mapOf(
        "activity" to this::class.java.simpleName,
        "isFinishing" to isFinishing,
        "wasDestroyed" to isDestroyed
    ) }
    // Features are stopped and destroyed in destroyVrResources, unless that already ran.
    destroyVrResources()
    super.onDestroy()
  }

  /**
   * Filled and emptied by the input-device listener; it decides which events
   * dispatchGenericMotionEvent and dispatchKeyEvent consume.
   */
  public val gameControllerDeviceIds: MutableSet<Int> = mutableSetOf()
  private val pinnedControllers: MutableMap<Int, (MotionEvent?, KeyEvent?) -> Unit> = mutableMapOf()

  public open fun useVolumes(): Boolean = false

  /**
   * Called on each frame tick while the activity is resumed and the scene is ready.
   */
  public open fun onSceneTick() {}

  /**
   * Events from a tracked controller are consumed and never reach super, even when no handler is
   * pinned for the device.
   */
  public override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
    if (gameControllerDeviceIds.contains(event.deviceId)) {
      pinnedControllers[event.deviceId]?.invoke(event, null)
      return true
    }
    return super.dispatchGenericMotionEvent(event)
  }

  public override fun dispatchKeyEvent(event: KeyEvent): Boolean {
    if (gameControllerDeviceIds.contains(event.deviceId)) {
      pinnedControllers[event.deviceId]?.invoke(null, event)
      return true
    }
    return super.dispatchKeyEvent(event)
  }

  /**
   * A device that is not currently tracked is ignored without notice; pinning again replaces the
   * earlier handler.
   */
  public fun pinGameController(deviceId: Int, func: (MotionEvent?, KeyEvent?) -> Unit) {
    if (gameControllerDeviceIds.contains(deviceId)) {
      pinnedControllers[deviceId] = func
    }
  }

  public fun unpinGameController(deviceId: Int) {
    pinnedControllers.remove(deviceId)
  }

  public open fun setBaseHref(baseHref: String) {
    this.baseHref = baseHref
  }

  /**
   * Arguments can appear in any order: the last mode flag and the last argument starting with "/"
   * win, and anything else is ignored. Example: ["--json", "/scene"] gives json mode under /scene,
   * while list mode skips the value snapshot.
   */
  public override fun dump(prefix: String, fd: FileDescriptor?, writer: PrintWriter, args: Array<out String>?) {
    super.dump(prefix, fd, writer, args)
    var mode = "text"
    var pathPrefix = "/"
    args?.forEach { arg ->
      when {
        arg == "--json" -> mode = "json"
        arg == "--list" -> mode = "list"
        arg.startsWith("/") -> pathPrefix = arg
      }
    }

    writer.println("${prefix}[Aether Introspection] prefix=$pathPrefix mode=$mode")
    val snapshot = if (mode == "list") emptyMap<String, Value>() else mergedSnapshot(pathPrefix, writer, prefix)
    val metadata = mergedMetadata(pathPrefix, writer, prefix)
    when (mode) {
      "json" -> writer.println(DumpFormatter.formatJson(snapshot, metadata))
      "list" -> writer.println(DumpFormatter.formatListing(metadata))
      else -> writer.println(DumpFormatter.formatText(snapshot, metadata))
    }
  }

  /**
   * Collects snapshot entries from the Kotlin [IntrospectionRegistry] and the C++
   * [NativeIntrospectionRegistry], merging them into a single map. If a path appears
   * in both registries, the Kotlin value wins and a warning is written into the dump
   * output. If the native library is absent, only Kotlin values are returned.
   */
  private fun mergedSnapshot(
      pathPrefix: String,
      writer: PrintWriter,
      prefix: String,
  ): Map<String, Value> {
    val result = mutableMapOf<String, Value>()
    result.putAll(IntrospectionRegistry.snapshot(pathPrefix))

    val nativeSnapshotStrings = try {
      NativeIntrospectionRegistry.nativeSnapshot(pathPrefix)
    } catch (e: UnsatisfiedLinkError) {
      // Native library not loaded or nativeSnapshot symbol not present; return Kotlin-only.
      return result
    }

    for (encoded in nativeSnapshotStrings) {
      // Entries that fail to decode are skipped without a warning.
      val (path, value) = NativeIntrospectionRegistry.decodeValue(encoded) ?: continue
      if (result.containsKey(path)) {
        writer.println(
            "${prefix}[Aether Introspection] WARNING: path '$path' registered in both Kotlin and " +
                "C++ registries; Kotlin value wins."
        )
      } else {
        result[path] = value
      }
    }
    return result
  }

  /**
   * Collects metadata entries from both registries, merging by path. Kotlin
   * metadata wins on path collision (same rationale as [mergedSnapshot]).
   */
  private fun mergedMetadata(
      pathPrefix: String,
      writer: PrintWriter,
      prefix: String,
  ): List<NodeMetadata> {
    // Kotlin entries go in first, so they win on collision, and a later Kotlin entry with the same
    // path replaces an earlier one; mutableMapOf keeps insertion order, so Kotlin entries are
    // listed before native ones.
    val result = mutableMapOf<String, NodeMetadata>()
    for (meta in IntrospectionRegistry.list(pathPrefix)) {
      result[meta.path] = meta
    }

    val nativeListStrings = try {
      NativeIntrospectionRegistry.nativeList(pathPrefix)
    } catch (e: UnsatisfiedLinkError) {
      return result.values.toList()
    }

    for (encoded in nativeListStrings) {
      val meta = NativeIntrospectionRegistry.decodeMetadata(encoded) ?: continue
      if (result.containsKey(meta.path)) {
        writer.println(
            "${prefix}[Aether Introspection] WARNING: path '${meta.path}' registered in both " +
                "Kotlin and C++ registries; Kotlin metadata wins."
        )
      } else {
        result[meta.path] = meta
      }
    }

    return result.values.toList()
  }

  /**
   * Reads spatial.dataModel on each call instead of caching it.
   */
  public fun getDataModel(): DataModel = spatial.dataModel

  public fun getSceneObject(): Scene = scene

  public fun getComponentManager(): ComponentManager = componentManager

  public fun getSystemManager(): SystemManager = systemManager

  public companion object {
    private const val TAG = "VrActivity[j]"
    /**
     * The upper limit and the default for holdSplashScreenUntil timeouts, in milliseconds.
     */
    const val SPLASH_MAX_HOLD_MS = 15_000L
    private val logger =
        SpatialLogger.scoped(SpatialLogger.Category.LIFECYCLE, "VrActivity")

    /**
     * Applied by applyDefaultImmersiveTheme only when neither the activity nor the application
     * declares a theme.
     */
    private const val DEFAULT_IMMERSIVE_THEME = android.R.style.Theme_Black_NoTitleBar_Fullscreen

    // After a VR pause, the frame loop keeps rearming for this long to allow OpenXR to settle.
    private const val TIME_TO_ALLOW_OPENXR_TO_SETTLE = 1000L
  }

  /**
   * FAILED is terminal: nothing returns a scene to WAITING_FOR_GRAPHICS or READY once onSceneReady
   * has thrown.
   */
  private enum class SceneReadyState {
    WAITING_FOR_GRAPHICS,
    READY,
    FAILED,
  }
}
