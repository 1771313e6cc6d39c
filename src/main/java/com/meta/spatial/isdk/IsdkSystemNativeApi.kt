package com.meta.spatial.isdk

import com.meta.spatial.core.DoNotStripNative
import com.meta.spatial.core.Pose
import com.meta.spatial.core.Vector2
import com.meta.spatial.core.Vector3
import com.meta.spatial.runtime.PointerEvent

/**
 * The interaction engine (native library MetaSpatialSDKIsdk, loaded by VRFeature). It hit-tests
 * the active controllers against the panels it has been given, runs hover, select and grab, and
 * returns the resulting pointer events from [tick]. Every call before [init] goes to a zero
 * instance.
 */
@DoNotStripNative
class IsdkSystemNativeApi {
  private var handle: Long = 0L

  fun init(sceneHandle: Long) {
    handle = nativeInit(sceneHandle)
  }

  fun destroy() {
    nativeDestroy(handle)
    handle = 0L
  }

  fun enableDebugTools(enable: Boolean) {
    nativeEnableDebugTools(handle, enable)
  }

  fun enableTransformers(enable: Boolean) {
    nativeEnableTransformers(handle, enable)
  }

  fun setScenePointerDistance(distance: Float) {
    nativeSetScenePointerDistance(handle, distance)
  }

  fun setPanelCollisionPriority(entityId: Long, priority: Float) {
    nativeSetPanelCollisionPriority(handle, entityId, priority)
  }

  /**
   * Advances the engine by [deltaTime] seconds (wall-clock [frameTime]) against the data model at
   * [dataModelHandle] and returns the pointer events of this frame.
   */
  fun tick(dataModelHandle: Long, deltaTime: Double, frameTime: Double): Array<PointerEvent?>? {
    return nativeTick(handle, dataModelHandle, deltaTime, frameTime)
  }

  fun getEventDecoratorId(decoratorName: String): Long {
    return nativeGetEventDecoratorId(handle, decoratorName)
  }

  /** The value of a decorator on an event of the current frame, or null if it does not carry it. */
  fun getEventDecoratorValueLong(eventId: Long, decoratorId: Long): Long? {
    return nativeGetEventDecoratorValueLong(handle, eventId, decoratorId)
  }

  /**
   * Hands a panel's interactable rectangle to the engine: its world [pose], size in meters
   * ([dimensions], before [scale]), the offset of the rectangle's center in the panel plane, and
   * the horizontal field of view in degrees when the panel is curved (0 when it is flat).
   */
  fun updatePanel(
      entityId: Long,
      sceneObjectHandle: Long,
      pose: Pose,
      dimensions: Vector2,
      localOffset: Vector2,
      scale: Vector3,
      fieldOfView: Float,
  ) {
    nativeUpdatePanel(
        handle,
        entityId,
        sceneObjectHandle,
        pose.t.x,
        pose.t.y,
        pose.t.z,
        pose.q.x,
        pose.q.y,
        pose.q.z,
        pose.q.w,
        dimensions.x,
        dimensions.y,
        localOffset.x,
        localOffset.y,
        scale.x,
        scale.y,
        scale.z,
        fieldOfView,
    )
  }

  private external fun nativeInit(sceneHandle: Long): Long

  private external fun nativeDestroy(handle: Long)

  private external fun nativeEnableDebugTools(handle: Long, enable: Boolean)

  private external fun nativeEnableTransformers(handle: Long, enable: Boolean)

  private external fun nativeSetScenePointerDistance(handle: Long, distance: Float)

  private external fun nativeSetPanelCollisionPriority(handle: Long, entityId: Long, priority: Float)

  private external fun nativeTick(
      handle: Long,
      dataModelHandle: Long,
      deltaTime: Double,
      frameTime: Double,
  ): Array<PointerEvent?>?

  private external fun nativeGetEventDecoratorId(handle: Long, decoratorName: String): Long

  private external fun nativeGetEventDecoratorValueLong(
      handle: Long,
      eventId: Long,
      decoratorId: Long,
  ): Long?

  private external fun nativeUpdatePanel(
      handle: Long,
      entityId: Long,
      sceneObjectHandle: Long,
      px: Float,
      py: Float,
      pz: Float,
      qx: Float,
      qy: Float,
      qz: Float,
      qw: Float,
      width: Float,
      height: Float,
      offsetX: Float,
      offsetY: Float,
      scaleX: Float,
      scaleY: Float,
      scaleZ: Float,
      fieldOfView: Float,
  )
}
