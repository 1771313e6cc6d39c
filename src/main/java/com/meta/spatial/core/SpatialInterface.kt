/*
 * Wraps a native application instance that is reached through the pointer appPtr_. create() builds
 * the DataModel, and init() then passes its handle to native code and stores the returned pointer.
 * Later calls forward appPtr_, and often dataModel.handle, to JNI functions, so create must come
 * before init and before any method that reads dataModel. Only setHostCallbacks, setScene,
 * getBasePath and isGraphicsReady check for a zero pointer. destroy() releases the native instance
 * and resets the pointer to zero, after which those guarded calls do nothing.
 */
package com.meta.spatial.core

import android.content.Context
import com.meta.spatial.runtime.Scene
import java.util.UUID

@DoNotStripNative
open class SpatialInterface {
  /**
   * Zero means there is no native instance, either before init or after destroy.
   */
  var appPtr_: Long = 0
    private set

  /**
   * Reading this before create() throws UninitializedPropertyAccessException;
   * isDataModelInitialized lets callers check first.
   */
  lateinit var dataModel: DataModel
    private set

  @SpatialSDKExperimentalAPI var networking: NetworkingBase? = null

  fun isDataModelInitialized(): Boolean {
    return ::dataModel.isInitialized
  }

  fun create() {
    dataModel = DataModel.create()
  }

  fun init(
      ctx: Context,
      apertures: Boolean,
      factorOfSuggestedRenderSize: Float,
      requiredOpenXRExtensions: List<String>,
  ) {
    // Reads dataModel.handle, so create() must have run first.
    appPtr_ = nativeInit(ctx, dataModel.handle, apertures, factorOfSuggestedRenderSize, requiredOpenXRExtensions.toTypedArray())
  }

  fun setHostCallbacks(callbacks: SpatialHostCallbacks?) {
    // The guarded methods quietly do nothing while the pointer is zero. getBasePath returns "" and
    // isGraphicsReady returns false in that state.
    if (appPtr_ == 0L) return
    nativeSetHostCallbacks(appPtr_, callbacks)
  }

  fun setScene(scene: Scene?) {
    if (appPtr_ == 0L) return
    nativeSetScene(appPtr_, scene)
  }

  fun getBasePath(): String {
    if (appPtr_ == 0L) return ""
    return nativeGetBasePath(appPtr_)
  }

  @SpatialSDKExperimentalAPI
  fun initVolume(uuid: UUID?): Boolean {
    // The UUID is split into its two 64-bit halves plus a presence flag. A null UUID sends false
    // with both halves set to 0.
    return nativeInitVolume(
        appPtr_,
        uuid != null,
        if (uuid != null) uuid.leastSignificantBits else 0,
        if (uuid != null) uuid.mostSignificantBits else 0,
    )
  }

  @SpatialSDKExperimentalAPI
  fun getVolumeBoundsDimensions(): Vector3 {
    return nativeGetVolumeBoundsDimensions(appPtr_)
  }

  fun tick(resumed: Boolean) {
    // The tick methods pass appPtr_ without checking it, unlike the guarded methods above.
    nativeTick(appPtr_, resumed)
  }

  @SpatialSDKExperimentalAPI
  fun getFrameTiming(): FrameTiming {
    // Reads the array as [frameStart, frameEnd, cpuStart, cpuEnd]. With fewer than 2 entries every
    // field is zero, and with 2 or 3 entries the CPU values are 0. Lengths are clamped to 0 when
    // end ≤ start. For example, [100, 150] gives FrameTiming(100, 50, 0, 0).
    val timing = nativeGetFrameTiming(appPtr_)
    if (timing.size < 2) return FrameTiming(0, 0)
    val frameStartNs = timing[0]
    val frameEndNs = timing[1]
    val cpuStartNs = if (timing.size >= 4) timing[2] else 0L
    val cpuEndNs = if (timing.size >= 4) timing[3] else 0L
    val frameLengthNs = if (frameEndNs - frameStartNs > 0) frameEndNs - frameStartNs else 0
    val cpuLengthNs = if (cpuEndNs - cpuStartNs > 0) cpuEndNs - cpuStartNs else 0
    return FrameTiming(frameStartNs, frameLengthNs, cpuStartNs, cpuLengthNs)
  }

  fun destroy() {
    // Networking is destroyed on every call, even when the native instance is already gone.
    networking?.destroy()
    if (appPtr_ != 0L) {
      nativeDestroy(appPtr_)
      // Clearing the pointer makes a repeated destroy skip nativeDestroy.
      appPtr_ = 0
    }
  }

  fun runMainThreadWorkItems() {
    nativeRunMainThreadWorkItems(appPtr_, dataModel.handle)
  }

  fun sceneUpdateTickTime() {
    nativeSceneUpdateTickTime(appPtr_, dataModel.handle)
  }

  fun dataModelReset() {
    dataModel.reset()
  }

  fun networkingTick() {
    networking?.tick()
  }

  fun tickControllers() {
    nativeTickControllers(appPtr_, dataModel.handle)
  }

  fun tickAnimation() {
    nativeTickAnimation(appPtr_, dataModel.handle)
  }

  fun tickDataModel() {
    nativeTickDataModel(appPtr_, dataModel.handle)
  }

  fun tickTransformSystem(applyScale: Boolean) {
    nativeTickTransformSystem(appPtr_, dataModel.handle, applyScale)
  }

  fun tickPointers() {
    nativeTickPointers(appPtr_, dataModel.handle)
  }

  fun enableAABBDebugLines(enabled: Boolean) {
    nativeEnableAABBDebugLines(appPtr_, enabled)
  }

  fun applyHapticFeedback(hand: Hand, amplitude: Float, duration: Long, frequency: Float) {
    nativeApplyHapticFeedback(appPtr_, hand.side, amplitude, duration, frequency)
  }

  fun enableInput(enabled: Boolean) {
    nativeEnableInput(appPtr_, enabled)
  }

  @SpatialSDKExperimentalAPI
  fun setPerformanceLevel(level: PerformanceLevel): Boolean {
    // Both calls always run, so the second is attempted even if the first fails. The result is
    // true only when both succeed.
    val cpuRes = nativeSetPerformanceLevel(appPtr_, 0, level.value)
    val gpuRes = nativeSetPerformanceLevel(appPtr_, 1, level.value)
    return cpuRes && gpuRes
  }

  fun isGraphicsReady(): Boolean {
    if (appPtr_ == 0L) return false
    return nativeIsGraphicsReady(appPtr_)
  }

  /**
   * These resolve against a loaded native library, and calling one before that library is loaded
   * throws UnsatisfiedLinkError.
   */
  private external fun nativeApplyHapticFeedback(appInst: Long, hand: Int, amplitude: Float, duration: Long, frequency: Float)

  private external fun nativeDestroy(appPtr: Long)

  private external fun nativeEnableAABBDebugLines(appPtr: Long, enabled: Boolean)

  private external fun nativeEnableInput(appPtr: Long, enabled: Boolean)

  private external fun nativeGetBasePath(appPtr: Long): String

  private external fun nativeGetFrameTiming(appPtr: Long): LongArray

  private external fun nativeGetVolumeBoundsDimensions(appPtr: Long): Vector3

  private external fun nativeInit(
      context: Context,
      dmPtr: Long,
      apertures: Boolean,
      factorOfSuggestedRenderSize: Float,
      requiredOpenXRExtensions: Array<String>,
  ): Long

  private external fun nativeInitVolume(
      appPtr: Long,
      hasGUID: Boolean,
      vmLeast: Long,
      vmMost: Long,
  ): Boolean

  private external fun nativeIsGraphicsReady(appPtr: Long): Boolean

  private external fun nativeRunMainThreadWorkItems(appPtr: Long, dmPtr: Long)

  private external fun nativeSceneUpdateTickTime(appPtr: Long, dmPtr: Long)

  private external fun nativeSetHostCallbacks(appPtr: Long, callbacks: SpatialHostCallbacks?)

  private external fun nativeSetPerformanceLevel(appPtr: Long, domain: Int, level: Int): Boolean

  private external fun nativeSetScene(appPtr: Long, scene: Scene?)

  private external fun nativeTick(appPtr: Long, resumed: Boolean)

  private external fun nativeTickAnimation(appPtr: Long, dmPtr: Long)

  private external fun nativeTickControllers(appPtr: Long, dmPtr: Long)

  private external fun nativeTickDataModel(appPtr: Long, dmPtr: Long)

  private external fun nativeTickPointers(appPtr: Long, dmPtr: Long)

  private external fun nativeTickTransformSystem(appPtr: Long, dmPtr: Long, applyScale: Boolean)

  companion object {
    private const val TAG = "VrActivity[j]"
  }
}
