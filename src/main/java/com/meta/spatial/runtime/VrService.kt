/*
 * Runs a spatial runtime inside an Android Service, with registered features taking part in each
 * lifecycle step. onCreate builds the FeatureManager, loads the native library, creates and
 * initialises the SpatialInterface, and points EntityContext's getters at this service's data
 * model, managers and base href. Each bind or rebind calls the private onResume, which fires
 * onSceneReady once, starts the frame loop and marks the service resumed. Choreographer frames
 * enter doFrame and pass to the FramePhaseController, whose callbacks tick the scene and commit
 * through spatial.tick. onUnbind clears the resumed flag, and onDestroy cancels frames before
 * tearing down features, systems, the runtime and EntityContext.
 */
package com.meta.spatial.runtime

import android.app.Service
import android.content.Intent
import android.net.Uri
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.view.Choreographer
import com.meta.spatial.core.ComponentManager
import com.meta.spatial.core.DataModel
import com.meta.spatial.core.EntityContext
import com.meta.spatial.core.FeatureManager
import com.meta.spatial.core.FrameTiming
import com.meta.spatial.core.LibraryLoader
import com.meta.spatial.core.SpatialContext
import com.meta.spatial.core.SpatialFeature
import com.meta.spatial.core.SpatialInterface
import com.meta.spatial.core.SpatialLogger
import com.meta.spatial.core.SystemManager
import kotlin.reflect.KClass

/**
 * Open so subclasses can supply features through registerSystemFeatures and registerFeatures, and
 * react in the lifecycle hooks such as onSceneTick and onVRReady.
 */
open class VrService : Service(), Choreographer.FrameCallback, LibraryLoader {
  companion object {
    private const val TAG = "VrService[j]"
    private val logger =
        SpatialLogger.scoped(SpatialLogger.Category.LIFECYCLE, "VrService")
  }

  protected var spatial: SpatialInterface = SpatialInterface()
  /**
   * Captures the spatial instance present at construction, so spatial must be declared and
   * assigned before this line.
   */
  protected val spatialContext: SpatialContext = SpatialContext(this, spatial)

  /**
   * Becomes true after the first onResume, so onSceneReady runs only once across repeated binds.
   */
  private var hasReadied = false
  /**
   * Set only in onDestroy. Both the continue and re-arm callbacks read it, so once it is set no
   * further frame is scheduled.
   */
  private var cancelScheduledFrames = false
  /**
   * True between onResume and onUnbind. It gates onSceneTick and is passed to spatial.tick on
   * every commit.
   */
  private var isResumed = false
  /**
   * The callbacks read scene, which is declared further down. This works because they run only
   * once frames start, after construction has finished.
   */
  private val phaseController =
      FramePhaseController(
          object : FramePhaseController.Callbacks {
            override fun getConfirmedFrameRate(): Float {
              return scene.getConfirmedFrameRate()
            }

            override fun getFrameTiming(): FrameTiming {
              return spatial.getFrameTiming()
            }

            override fun shouldContinueFrameLoop(): Boolean {
              return !cancelScheduledFrames
            }

            override fun shouldRearmFrameLoop(): Boolean {
              return !cancelScheduledFrames
            }

            // Subclass ticks are skipped while unbound, but commit below still runs each frame and
            // passes the flag.
            override fun onSceneTick() {
              if (isResumed) {
                this@VrService.onSceneTick()
              }
            }

            override fun commit() {
              spatial.tick(isResumed)
            }

            // Registers this service as the FrameCallback, so the next vsync arrives in doFrame.
            override fun postChoreographerFrame() {
              Choreographer.getInstance().postFrameCallback(this@VrService)
            }

            override fun removeChoreographerFrame() {
              Choreographer.getInstance().removeFrameCallback(this@VrService)
            }

            // Phase sync is reported only when the scene's runtime name is MHE.
            override fun isPhaseSyncSupported(): Boolean {
              return scene.runtimeName == GraphicsRuntimeName.MHE
            }
          },
      )

  val scene: Scene = Scene(spatial)
  val componentManager: ComponentManager = ComponentManager()
  val systemManager: SystemManager = SystemManager()
  /**
   * Holds no features until onCreate replaces it, so feature calls made before onCreate reach an
   * empty manager.
   */
  private var featureManager: FeatureManager = FeatureManager(emptyList())

  /**
   * When null, the base href falls back to the app's cache directory.
   */
  private var baseHref: String? = null

  override fun onBind(intent: Intent): IBinder {
    onResume()

    // Features may supply their own binder; otherwise the default one is used
    return featureManager.finishRuntimeOnBind(intent) ?: mBinder
  }

  override fun onRebind(intent: Intent) {
    onResume()

    featureManager.finishRuntimeOnRebind(intent)
  }

  open fun registerSystemFeatures(): List<SpatialFeature> {
    return listOf()
  }

  open fun registerFeatures(): List<SpatialFeature> {
    return listOf()
  }

  override fun loadLibrary(name: String) {
    System.loadLibrary(name)
  }

  fun <T : SpatialFeature> tryFindFeature(clazz: KClass<T>): T? {
    return featureManager.tryFindFeature(clazz)
  }

  fun <T : SpatialFeature> findFeature(clazz: KClass<T>): T {
    return featureManager.findFeature(clazz)
  }

  inline fun <reified T : SpatialFeature> tryFindFeature(): T? {
    return tryFindFeature(T::class)
  }

  inline fun <reified T : SpatialFeature> findFeature(): T {
    return findFeature(T::class)
  }

  override fun onCreate() {
    if (SpatialLogger.isLoggable(SpatialLogger.Level.INFO, logger.category)) {
      SpatialLogger.log(
          SpatialLogger.Level.INFO, logger.category, logger.scopeName, "onCreate", emptyMap())
    }
    // System features come before app features in the list handed to the manager.
    featureManager = FeatureManager(registerSystemFeatures() + registerFeatures())
    featureManager.attach(this)

    // The native library must load before preRuntimeOnCreate and spatial.create, which come next.
    loadLibrary("MetaSpatialSDK")
    featureManager.preRuntimeOnCreate(null)

    super.onCreate()
    spatial.create()
    // The lambdas read their values at call time, so EntityContext sees the live data model and
    // managers until clear() runs in onDestroy.
    EntityContext.setGetDataModel { spatial.dataModel }
    EntityContext.setGetComponentManager { componentManager }
    EntityContext.setGetSystemManager { systemManager }
    EntityContext.setGetBaseHref {
      baseHref?.let { Uri.parse("file://${it}/") }
          ?: Uri.parse("file://${applicationContext.cacheDir.canonicalPath}/")
    }

    spatial.init(this, true, 1.0f, listOf())
    SceneAudioAsset.setSpatialInterface(spatial)

    systemManager.associateScene(scene)
    featureManager.onCreate(componentManager, systemManager, null)
  }

  /**
   * A null result from the features means none chose a value, and the service then asks to be
   * restarted with START_STICKY.
   */
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    return featureManager.onStartCommand(intent, flags, startId) ?: START_STICKY
  }

  private fun scheduleFrame() {
    phaseController.start()
  }

  open fun onSceneReady() {
    featureManager.onSceneReady()
  }

  open fun onVRReady() {
    if (SpatialLogger.isLoggable(SpatialLogger.Level.INFO, logger.category)) {
      SpatialLogger.log(
          SpatialLogger.Level.INFO, logger.category, logger.scopeName, "VR session ready", emptyMap())
    }
    featureManager.onVRReady()
  }

  open fun onSceneTick() {}

  open fun onVRPause() {
    if (SpatialLogger.isLoggable(SpatialLogger.Level.INFO, logger.category)) {
      SpatialLogger.log(
          SpatialLogger.Level.INFO, logger.category, logger.scopeName, "VR session paused", emptyMap())
    }
    featureManager.onVRPause()
  }

  open fun onRecenter(isUserInitiated: Boolean) {
    if (SpatialLogger.isLoggable(SpatialLogger.Level.INFO, logger.category)) {
      SpatialLogger.log(
          SpatialLogger.Level.INFO,
          logger.category,
          logger.scopeName,
          "Recenter event",
          mapOf("isUserInitiated" to isUserInitiated))
    }
  }

  private fun internalOnSessionStateChanged(stateValue: Int) {
    onSessionStateChanged(SessionState.fromValue(stateValue))
  }

  open fun onSessionStateChanged(state: SessionState) {
    if (SpatialLogger.isLoggable(SpatialLogger.Level.INFO, logger.category)) {
      SpatialLogger.log(
          SpatialLogger.Level.INFO,
          logger.category,
          logger.scopeName,
          "OpenXR session state changed",
          mapOf("state" to state.name))
    }
  }

  open fun onHMDMounted() {
    if (SpatialLogger.isLoggable(SpatialLogger.Level.INFO, logger.category)) {
      SpatialLogger.log(
          SpatialLogger.Level.INFO, logger.category, logger.scopeName, "HMD mounted", emptyMap())
    }
  }

  open fun onHMDUnmounted() {
    if (SpatialLogger.isLoggable(SpatialLogger.Level.INFO, logger.category)) {
      SpatialLogger.log(
          SpatialLogger.Level.INFO, logger.category, logger.scopeName, "HMD unmounted", emptyMap())
    }
  }

  /**
   * Runs synchronously when called on the main thread; otherwise the runnable is queued and runs
   * later, so callers must not rely on it having finished.
   */
  fun runOnMainThread(runnable: Runnable) {
    if (Looper.getMainLooper().thread == Thread.currentThread()) {
      runnable.run()
    } else {
      Handler(Looper.getMainLooper()).post(runnable)
    }
  }

  override fun doFrame(frameTimeNanos: Long) {
    phaseController.onFrame(frameTimeNanos)
  }

  override fun onUnbind(intent: Intent): Boolean {
    if (SpatialLogger.isLoggable(SpatialLogger.Level.INFO, logger.category)) {
      SpatialLogger.log(
          SpatialLogger.Level.INFO, logger.category, logger.scopeName, "onUnbind", emptyMap())
    }
    // Cleared before the features are told, so frames that arrive afterwards commit as not resumed
    // and skip onSceneTick.
    isResumed = false
    val superResult = super.onUnbind(intent)

    return featureManager.finishRuntimeOnUnbind(intent) ?: superResult
  }

  override fun onDestroy() {
    if (SpatialLogger.isLoggable(SpatialLogger.Level.INFO, logger.category)) {
      SpatialLogger.log(
          SpatialLogger.Level.INFO, logger.category, logger.scopeName, "onDestroy", emptyMap())
    }
    // The flag is set before stop() so that no callback re-arms the Choreographer during shutdown.
    cancelScheduledFrames = true
    phaseController.stop()

    featureManager.onDestroy()
    systemManager.destroy()
    // The finally block clears EntityContext even if native teardown throws, leaving no getters
    // pointing at a destroyed runtime.
    try {
      spatial.destroy()
      // dataModel is read through spatial after spatial.destroy() has run.
      dataModel.destroy()
    } finally {
      EntityContext.clear()
    }

    super.onDestroy()
  }

  open fun setBaseHref(baseHref: String) {
    this.baseHref = baseHref
  }

  val dataModel: DataModel
    get() = spatial.dataModel

  fun getSceneObject(): Scene = scene

  /**
   * Reached from both onBind and onRebind. Scene-ready, frame scheduling, the resumed flag,
   * feature resume and system sorting happen in that order.
   */
  private fun onResume() {
    if (SpatialLogger.isLoggable(SpatialLogger.Level.INFO, logger.category)) {
      SpatialLogger.log(
          SpatialLogger.Level.INFO,
          logger.category,
          logger.scopeName,
          "onResume",
          mapOf("hasReadied" to hasReadied))
    }
    if (!hasReadied) {
      onSceneReady()
      hasReadied = true
    }

    scheduleFrame()
    isResumed = true

    featureManager.onResume()
    // Runs last, after every feature has resumed.
    systemManager.sortSystems()
  }

  /**
   * The default binder, returned by onBind when no feature supplies one.
   */
  private val mBinder: IBinder = Binder()
}
