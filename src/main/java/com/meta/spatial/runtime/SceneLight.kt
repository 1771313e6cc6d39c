package com.meta.spatial.runtime

import com.meta.spatial.core.DoNotStripNative
import com.meta.spatial.core.HoldsNativeHandle
import com.meta.spatial.core.Vector3

/**
 * A point or spot light of the renderer, backed by a native handle. The factories return null when
 * the renderer has no light to give. Properties left out of [update] keep their last values.
 */
@DoNotStripNative
@HoldsNativeHandle
class SceneLight
private constructor(
    handle: Long,
    private var type: SceneLightType,
    private var direction: Vector3,
    private var outerAngle: Float,
    private var innerAngle: Float,
    private var castsShadow: Boolean,
) {
  var handle: Long = handle
    private set

  /** False once the light has been destroyed. */
  val isValid: Boolean
    get() = handle != 0L

  fun update(
      position: Vector3,
      range: Float,
      color: Vector3,
      intensity: Float,
      direction: Vector3 = this.direction,
      outerAngle: Float = this.outerAngle,
      innerAngle: Float = this.innerAngle,
      type: SceneLightType = this.type,
      castsShadow: Boolean = this.castsShadow,
  ) {
    if (handle == 0L) return
    this.direction = direction
    this.outerAngle = outerAngle
    this.innerAngle = innerAngle
    this.type = type
    this.castsShadow = castsShadow
    nativeUpdate(
        handle,
        type.value,
        position.x,
        position.y,
        position.z,
        direction.x,
        direction.y,
        direction.z,
        range,
        color.x,
        color.y,
        color.z,
        intensity,
        outerAngle,
        innerAngle,
        castsShadow,
    )
  }

  fun setEnabled(enabled: Boolean) {
    if (handle == 0L) return
    nativeSetEnabled(handle, enabled)
  }

  /** Binds a texture the light projects, or unbinds it with null; returns whether it took. */
  fun setProjectionTexture(texture: SceneTexture?): Boolean {
    if (handle == 0L) return false
    return nativeSetProjectionTexture(handle, texture?.handle ?: 0L)
  }

  fun destroy() {
    if (handle != 0L) {
      nativeDestroy(handle)
      handle = 0L
    }
  }

  private external fun nativeUpdate(
      handle: Long,
      type: Int,
      x: Float,
      y: Float,
      z: Float,
      dirX: Float,
      dirY: Float,
      dirZ: Float,
      range: Float,
      r: Float,
      g: Float,
      b: Float,
      intensity: Float,
      outerAngle: Float,
      innerAngle: Float,
      castsShadow: Boolean,
  )

  private external fun nativeSetEnabled(handle: Long, enabled: Boolean)

  private external fun nativeSetProjectionTexture(handle: Long, texture: Long): Boolean

  private external fun nativeDestroy(handle: Long)

  @DoNotStripNative
  companion object {
    private const val DEFAULT_OUTER_ANGLE = 45.0f
    private const val DEFAULT_INNER_ANGLE = 30.0f

    fun createPointLight(
        position: Vector3,
        range: Float,
        color: Vector3,
        intensity: Float,
        castsShadow: Boolean = false,
    ): SceneLight? =
        create(
            SceneLightType.Point,
            position,
            Vector3(0f, -1f, 0f),
            range,
            color,
            intensity,
            DEFAULT_OUTER_ANGLE,
            DEFAULT_INNER_ANGLE,
            castsShadow,
        )

    /** Angles are in degrees. */
    fun createSpotLight(
        position: Vector3,
        direction: Vector3,
        range: Float,
        color: Vector3,
        intensity: Float,
        outerAngle: Float = DEFAULT_OUTER_ANGLE,
        innerAngle: Float = DEFAULT_INNER_ANGLE,
        castsShadow: Boolean = false,
    ): SceneLight? =
        create(
            SceneLightType.Spot,
            position,
            direction,
            range,
            color,
            intensity,
            outerAngle,
            innerAngle,
            castsShadow,
        )

    private fun create(
        type: SceneLightType,
        position: Vector3,
        direction: Vector3,
        range: Float,
        color: Vector3,
        intensity: Float,
        outerAngle: Float,
        innerAngle: Float,
        castsShadow: Boolean,
    ): SceneLight? {
      // A handle of 0 means the renderer created no light.
      val handle = nativeCreate(type.value)
      if (handle == 0L) return null
      return SceneLight(handle, type, direction, outerAngle, innerAngle, castsShadow).also {
        it.update(position, range, color, intensity)
      }
    }

    private external fun nativeCreate(type: Int): Long
  }
}
