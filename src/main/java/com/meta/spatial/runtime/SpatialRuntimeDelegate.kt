package com.meta.spatial.runtime

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Choreographer
import com.meta.spatial.core.ComponentManager
import com.meta.spatial.core.DataModel
import com.meta.spatial.core.EntityContext
import com.meta.spatial.core.FeatureManager
import com.meta.spatial.core.FrameTiming
import com.meta.spatial.core.LibraryLoader
import com.meta.spatial.core.SpatialContext
import com.meta.spatial.core.SpatialFeature
import com.meta.spatial.core.SpatialHostCallbacks
import com.meta.spatial.core.SpatialIdsBootstrap
import com.meta.spatial.core.SpatialInterface
import com.meta.spatial.core.SpatialLogger
import com.meta.spatial.core.SystemManager
import com.meta.spatial.core.TraceUtils
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.reflect.KClass

class SpatialRuntimeDelegate
@JvmOverloads
constructor(
    val context: Context,
    private val host: Host,
    private val sceneReadyPolicy: SceneReadyPolicy = SceneReadyPolicy.WHEN_GRAPHICS_READY,
) : Choreographer.FrameCallback {
  private companion object {
    private const val TAG = "SpatialRuntime[j]"
    private val logger =
        SpatialLogger.scoped(SpatialLogger.Category.LIFECYCLE, "SpatialRuntimeDelegate")
    private const val SDK_VERSION_META_DATA = "com.meta.spatial.SDK_VERSION"
    private const val SPATIAL_SDK_LIBRARY = "MetaSpatialSDK"

    // Keep the frame loop alive for this long after a VR pause.
    private const val TIME_TO_ALLOW_OPENXR_TO_SETTLE = 1000L
  }

  // Callbacks and configuration supplied by the class that owns this delegate.
  interface Host : LibraryLoader {
    // System features are registered ahead of the features from registerFeatures().
    fun registerSystemFeatures(): List<SpatialFeature> = emptyList()

    fun registerFeatures(): List<SpatialFeature> = emptyList()

    fun registerRequiredOpenXRExtensions(): List<String> = emptyList()

    fun useVolumes(): Boolean = false

    fun renderConfiguration(): RenderConfiguration = RenderConfiguration()

    fun setBaseHref(baseHref: String) {}

    override fun loadLibrary(name: String) {
      System.loadLibrary(name)
    }

    // Selects which focus signal toggles the scene's audio focus.
    fun audioPauseMode(): AudioPauseMode = AudioPauseMode.ACTIVITY_FOCUS

    fun onSessionStateChanged(state: SessionState) {}

    fun onVRReady() {}

    fun onSceneReady() {}

    fun onVRPause() {}

    fun onRecenter(isUserInitiated: Boolean) {}

    fun onHMDMounted() {}

    fun onHMDUnmounted() {}

    fun onSceneTick() {}

    fun onSpatialShutdown() {}
  }

  /** Defines when the scene is marked ready. */
  enum class SceneReadyPolicy {
    WHEN_GRAPHICS_READY,
    ON_FIRST_RESUME,
  }

  val spatial = SpatialInterface()

  val spatialContext = SpatialContext(context, spatial)

  val scene = Scene(spatial)

  val componentManager = ComponentManager()
  val systemManager = SystemManager()

  var featureManager = FeatureManager(emptyList())
    private set

  val dataModel: DataModel
    get() = spatial.dataModel

  private var baseHref: String? = null
  var lastSessionState: SessionState = SessionState.UNKNOWN
    private set
  private var isResumed = false

  // True between onVRReady and onVRPause.
  private var isVrActive = false
  private var vrPauseTime = 0L

  var isShutDown = false
    private set

  private var holdsProcessGuard = false

  private enum class SceneReadyState {
    WAITING,
    READY,
    FAILED,
  }

  // Volatile because onSceneTick can run off the main thread while the scene is marked ready on
  // the main thread.
  @Volatile private var sceneReadyState: SceneReadyState = SceneReadyState.WAITING
  private val sceneReadyPostPending = AtomicBoolean(false)
  private val mainHandler = Handler(Looper.getMainLooper())

  private val hostCallbacks =
      object : SpatialHostCallbacks {
        override fun onVRReady() {
          isVrActive = true
          host.onVRReady()
        }

        // vrPauseTime is written before isVrActive is cleared, so shouldRearmFrameLoop never sees
        // VR inactive with a stale pause time.
        override fun onVRPause() {
          host.onVRPause()
          vrPauseTime = System.currentTimeMillis()
          isVrActive = false
        }

        override fun onRecenter(isUserInitiated: Boolean) {
          host.onRecenter(isUserInitiated)
        }

        override fun onHMDMounted() {
          host.onHMDMounted()
        }

        override fun onHMDUnmounted() {
          host.onHMDUnmounted()
        }

        override fun onSessionStateChanged(stateValue: Int) {
          dispatchSessionState(SessionState.fromValue(stateValue))
        }
      }

  private val phaseController =
      FramePhaseController(
          object : FramePhaseController.Callbacks {
            override fun getConfirmedFrameRate(): Float = scene.getConfirmedFrameRate()

            override fun getFrameTiming(): FrameTiming = spatial.getFrameTiming()

            override fun shouldContinueFrameLoop(): Boolean =
                !isShutDown && !isHostFinishing()

            // Keeps the loop rearming while resumed, while VR is active, or for 1000 ms after the
            // last VR pause. For example, paused at t=5000 and not resumed, frames keep rearming
            // until t=6000, then stop.
            override fun shouldRearmFrameLoop(): Boolean =
                shouldContinueFrameLoop() &&
                    (isResumed ||
                        isVrActive ||
                        (System.currentTimeMillis() - vrPauseTime < TIME_TO_ALLOW_OPENXR_TO_SETTLE))

            override fun onSceneTick() {
              // Tick only while resumed and once the scene is ready; a waiting scene is
              // marked ready as soon as graphics are ready.
              val shouldTickScene =
                  isResumed &&
                      when (sceneReadyState) {
                        SceneReadyState.READY -> true
                        SceneReadyState.WAITING -> tryMarkSceneReady()
                        SceneReadyState.FAILED -> false
                      }
              if (!shouldTickScene) return

              TraceUtils.beginSection("onSceneTick")
              try {
                host.onSceneTick()
              } finally {
                TraceUtils.endSection()
              }
            }

            override fun commit() {
              // The native tick runs only once the scene is READY; WAITING and FAILED scenes are
              // never ticked.
              if (sceneReadyState != SceneReadyState.READY) return
              spatial.tick(isResumed)
            }

            override fun postChoreographerFrame() {
              Choreographer.getInstance().postFrameCallback(frameCallback)
            }

            override fun removeChoreographerFrame() {
              Choreographer.getInstance().removeFrameCallback(frameCallback)
            }

            override fun isPhaseSyncSupported(): Boolean =
                scene.getRuntimeName() == GraphicsRuntimeName.MHE
          },
      )

  // Choreographer frames go to the host's doFrame when the host implements FrameCallback;
  // otherwise they go to this delegate's doFrame, which feeds phaseController.
  private val frameCallback: Choreographer.FrameCallback =
      if (host is Choreographer.FrameCallback) host else this

  // Null when the delegate is not hosted by an Activity.
  private fun getActivity(): Activity? = context as? Activity

  private fun isHostFinishing(): Boolean {
    return getActivity()?.isFinishing == true
  }

  // First call in a full VR lifecycle.
  fun onHostPreCreate(savedInstanceState: Bundle?) {
    SpatialIdsBootstrap.installIfPresent(context)
    logSdkVersion()

    // System features come first, then app features, each in the order returned.
    featureManager = FeatureManager(host.registerSystemFeatures() + host.registerFeatures())
    featureManager.attach(host)

    // The native library is loaded after features are attached but before any feature sees
    // preRuntimeOnCreate.
    host.loadLibrary(SPATIAL_SDK_LIBRARY)
    featureManager.preRuntimeOnCreate(savedInstanceState)
  }

  // Second call in a full VR lifecycle, paired with onHostDestroy.
  fun onHostCreate(savedInstanceState: Bundle?) {
    // Acquire the process guard before creating native resources.
    acquireProcessGuard()
    // If any step fails, the global EntityContext getters and the process guard are rolled back
    // before rethrowing, so another Activity can still acquire the guard.
    try {
      spatial.create()
      EntityContext.setGetDataModel { spatial.dataModel }
      EntityContext.setGetComponentManager { componentManager }
      EntityContext.setGetSystemManager { systemManager }
      EntityContext.setGetBaseHref {
        val basePath =
            baseHref ?: context.applicationContext.cacheDir.canonicalPath
        Uri.parse("file://${basePath}/")
      }
      // The extension list is the host's own extensions followed by each feature's in feature
      // order; entries are concatenated with no de-duplication.
      spatial.init(
          context,
          host.useVolumes(),
          host.renderConfiguration().suggestRenderSizeScale,
          host.registerRequiredOpenXRExtensions() +
              featureManager.features.flatMap { it.registerRequiredOpenXRExtensions() },
      )
      spatial.setHostCallbacks(hostCallbacks)

      baseHref = spatial.getBasePath()
      host.setBaseHref(baseHref!!)

      // Share the SpatialInterface with SceneAudioAsset.
      SceneAudioAsset.setSpatialInterface(spatial)

      systemManager.associateScene(scene)
      spatial.setScene(scene)
      featureManager.onCreate(componentManager, systemManager, savedInstanceState)
    } catch (error: Throwable) {
      EntityContext.clear()
      releaseProcessGuard()
      throw error
    }
  }

  // Third call in a full VR lifecycle to notify relevant features, systems, and components
  // of the activity start.
  fun onHostStart() {
    featureManager.onStart()
  }

  // Fourth call in every VR lifecycle to notify relevant features, systems, and components
  // of their activity or simulation becoming active and visible to the user.
  fun onHostResume() {
    // Marking ready before isResumed is set means the first tick already sees READY. This only
    // fires while WAITING, so it runs at most once, and a FAILED scene is not retried.
    if (sceneReadyPolicy == SceneReadyPolicy.ON_FIRST_RESUME &&
        sceneReadyState == SceneReadyState.WAITING) {
      markSceneReady()
    }
    isResumed = true

    // With ACTIVITY_FOCUS, audio focus follows the activity's resumed state.
    if (host.audioPauseMode() == AudioPauseMode.ACTIVITY_FOCUS) {
      scene.setAudioFocused(true)
    }
    featureManager.onResume()
    // Systems are sorted before the frame loop starts, so the first frame runs in sorted order.
    systemManager.sortSystems()
    phaseController.start()
  }

  // Fifth call in every VR lifecycle to notify relevant features, systems, and components
  // of their activity or simulation no longer being active and visible to the user.
  fun onHostPause() {
    isResumed = false

    // Release audio focus on pause.
    if (host.audioPauseMode() == AudioPauseMode.ACTIVITY_FOCUS) {
      scene.setAudioFocused(false)
    }
    // Once shutdown has run, features get no further pause notifications.
    if (!isShutDown) {
      featureManager.onPauseActivity()
    }
    if (isHostFinishing()) {
      // Shut down eagerly once the host is finishing.
      shutdown()
    }
  }

  // Sixth call in a full VR lifecycle to notify relevant features, systems, and components
  // of their activity or simulation no longer being visible to the user.
  fun onHostStop() {
    // Once shutdown has run, features get no further stop notifications.
    if (!isShutDown) {
      featureManager.onStopActivity()
    }

    // Shut down here too if the host is finishing.
    if (isHostFinishing()) {
      shutdown()
    }
  }

  // Final call to notify features, systems, and components of activity or simulation destruction.
  fun onHostDestroy() {
    if (getActivity() == null) {
      // Shutdown stops and destroys the features only when hosted by an Activity.
      featureManager.onDestroy()
    }

    // No-op if shutdown already ran.
    shutdown()
  }

  // Idempotent full shutdown of all spatial resources. Callers:
  //   - onHostPause / onHostStop, when isHostFinishing() is true
  //   - onHostDestroy
  fun shutdown() {
    // The flag is set before any teardown, so a nested call from a callback below returns at once.
    if (isShutDown) return
    isShutDown = true

    if (SpatialLogger.isLoggable(SpatialLogger.Level.INFO, logger.category)) {
      SpatialLogger.log(
          SpatialLogger.Level.INFO,
          logger.category,
          logger.scopeName,
          "Destroying VR resources",
          mapOf("host" to host.javaClass.simpleName),
      )
    }

    // The frame loop stops first, so no tick or commit reaches native code while it is being
    // destroyed.
    phaseController.stop()

    if (getActivity() != null) {
      featureManager.onStopActivity()
      featureManager.onDestroy()
    }

    host.onSpatialShutdown()
    featureManager.onSpatialShutdown()
    systemManager.destroy()

    try {
      spatial.destroy()
      // The data model may never have been initialized, for example if onHostCreate failed early.
      if (spatial.isDataModelInitialized()) {
        dataModel.destroy()
      }
    } finally {
      // Always clear EntityContext + release the process guard, even if the
      // native spatial.destroy() throws.
      EntityContext.clear()
      releaseProcessGuard()
    }
  }

  private fun acquireProcessGuard() {
    // Non-Activity hosts never take the guard, so holdsProcessGuard stays false.
    val activity = getActivity() ?: return
    VrActivityProcessGuard.acquire(activity)
    holdsProcessGuard = true
  }

  private fun releaseProcessGuard() {
    // The flag is cleared before releasing, so repeated shutdowns or a failed create release at
    // most once.
    if (!holdsProcessGuard) return
    holdsProcessGuard = false
    val activity = getActivity() ?: return
    VrActivityProcessGuard.release(activity)
  }

  override fun doFrame(frameTimeNanos: Long) {
    TraceUtils.beginSection("doFrame")
    try {
      phaseController.onFrame(frameTimeNanos)
    } finally {
      TraceUtils.endSection()
    }
  }

  fun runOnMainThread(runnable: Runnable) {
    // On the main thread the runnable runs synchronously before this returns; from any other
    // thread it runs later on the main looper.
    if (Looper.getMainLooper().thread == Thread.currentThread()) {
      runnable.run()
    } else {
      mainHandler.post(runnable)
    }
  }

  fun <T : SpatialFeature> tryFindFeature(clazz: KClass<T>): T? = featureManager.tryFindFeature(clazz)

  @Throws(Exception::class)
  fun <T : SpatialFeature> findFeature(clazz: KClass<T>): T = featureManager.findFeature(clazz)

  /**
   * Dispatches session state to the host and applies [AudioPauseMode.OPENXR_FOCUS]
   * handling if the host opted in. Does **not** apply [AudioPauseMode.ACTIVITY_FOCUS]
   * — that mode is driven by onHostPause/onHostResume.
   */
  private fun dispatchSessionState(state: SessionState) {
    host.onSessionStateChanged(state)
    if (host.audioPauseMode() == AudioPauseMode.OPENXR_FOCUS) {
      // Audio focus is written only on a transition into or out of FOCUSED. For example, UNKNOWN
      // to FOCUSED sets it true, and FOCUSED to any other state sets it false.
      val lastSessionWasFocused = lastSessionState == SessionState.FOCUSED
      val sessionIsFocused = state == SessionState.FOCUSED
      if (lastSessionWasFocused != sessionIsFocused) {
        scene.setAudioFocused(sessionIsFocused)
      }
    }
    // Recorded regardless of audio mode, so switching to OPENXR_FOCUS compares against the real
    // previous state.
    lastSessionState = state
  }

  // Returns true only when the scene was marked ready on this call, which only happens on the main
  // thread. Off the main thread it posts the marking and returns false, so that frame skips the
  // tick.
  private fun tryMarkSceneReady(): Boolean {
    if (!spatial.isGraphicsReady()) return false

    if (Looper.myLooper() != Looper.getMainLooper()) {
      // The flag allows at most one pending post, however many off-thread frames arrive before the
      // main thread runs it.
      if (sceneReadyPostPending.compareAndSet(false, true)) {
        val posted =
            mainHandler.post {
              sceneReadyPostPending.set(false)
              // Re-checked on the main thread: another path may have marked the scene ready in the
              // meantime, or graphics may no longer be ready.
              if (sceneReadyState == SceneReadyState.WAITING && spatial.isGraphicsReady()) {
                markSceneReady()
              }
            }
        // If the post is rejected, the flag is cleared so a later frame can try again.
        if (!posted) {
          sceneReadyPostPending.set(false)
        }
      }
      return false
    }

    markSceneReady()
    return true
  }

  // READY is set only after onSceneReady returns. If the host throws, the state becomes FAILED for
  // good: WAITING is never re-entered, so the scene never ticks or commits, and the error still
  // propagates.
  private fun markSceneReady() {
    try {
      host.onSceneReady()
      sceneReadyState = SceneReadyState.READY
    } catch (error: Throwable) {
      sceneReadyState = SceneReadyState.FAILED
      throw error
    }
  }

  private fun logSdkVersion() {
    val version =
        try {
          context.packageManager
              .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
              .metaData
              ?.getString(SDK_VERSION_META_DATA) ?: "unknown"
        } catch (e: PackageManager.NameNotFoundException) {
          if (SpatialLogger.isLoggable(SpatialLogger.Level.ERROR, logger.category)) {
            SpatialLogger.log(
                SpatialLogger.Level.ERROR,
                logger.category,
                logger.scopeName,
                "Failed to read application info for SDK version",
                mapOf(
                    "packageName" to context.packageName,
                    "exception" to e::class.simpleName,
                    "exceptionMessage" to e.message,
                    "stackTrace" to Log.getStackTraceString(e),
                ),
            )
          }
          "unknown"
        }
    Log.i(TAG, "Spatial SDK Version: $version")
  }
}
