package com.meta.spatial.toolkit

import android.util.Log
import com.meta.spatial.core.Entity
import com.meta.spatial.core.Query
import com.meta.spatial.core.SystemBase
import com.meta.spatial.core.SystemDependencies
import com.meta.spatial.core.SystemDependencyConfig
import com.meta.spatial.core.Vector3
import com.meta.spatial.runtime.PanelSceneObject
import com.meta.spatial.runtime.SceneLight
import com.meta.spatial.runtime.SceneLightType
import com.meta.spatial.runtime.SceneTexture
import kotlin.math.exp

/**
 * System that manages projection-based lights by sampling from panel textures.
 *
 * This system queries entities with [ProjectionLight] and [Transform] components, then:
 * - Resolves panel entities to their PanelSceneObject's SceneTexture
 * - Either binds the texture to the light for GPU sampling, or samples the average color from
 *   the texture at a configurable mip level
 * - Creates or updates a SceneLight from the sampled color and intensity
 *
 * The system automatically runs after [LightSystem] to ensure data synchronization.
 */
class ProjectionLightSystem() : SystemBase() {

  /**
   * Internal state for each projection light.
   * Caches texture reference and smoothing state.
   */
  private class State {
    /** Cached reference to the panel's SceneTexture. */
    var texture: SceneTexture? = null
    /** Whether we've attempted to resolve the texture (to avoid repeated lookups). */
    var textureResolved = false
    /** Whether the projection texture has been bound to the current light. */
    var gpuBound = false
    /** Current smoothed color (RGB only, intensity applied separately). */
    var currentColor = Vector3(1f, 1f, 1f)
    /** The SceneLight representing this projection light in the scene. */
    var light: SceneLight? = null
    /** Frame counter for Halton-based jitter sampling. */
    var frameCount = 0
  }

  /**
   * Entries are added for every matching entity, including disabled ones, and are removed only by
   * delete() or destroy(). Each entry keeps its resolved texture and smoothed color between
   * frames.
   */
  private val states_ = HashMap<Entity, State>()
  /**
   * Set at construction, so the first execute() measures time since the system was built. If that
   * exceeds 0.5 s, the first frame is skipped.
   */
  private var lastFrameTimeNs: Long = System.nanoTime()
  /**
   * One scratch buffer shared by all entities. It is read only right after readAverageColor fills
   * it for the same entity.
   */
  private val colorBuffer = FloatArray(3)

  /**
   * Generate Halton sequence value for low-discrepancy sampling.
   * Produces values in [0,1) that cover the unit square more uniformly than random.
   *
   * @param index The sample index.
   * @param base The base for the sequence (typically 2 for x, 3 for y).
   * @return Halton sequence value in [0, 1).
   */
  private fun halton(index: Int, base: Int): Float {
    // Reflects the base-b digits of index about the radix point. For example, halton(6, 2): 6 is
    // 110 in binary, which becomes 0.011, giving 0.375. halton(0, b) is 0.
    var result = 0f
    var f = 1f / base
    var i = index
    while (i > 0) {
      result += (i % base) * f
      i /= base
      f /= base
    }
    return result
  }

  override fun getDependencies(): SystemDependencies {
    // Run after LightSystem.
    return SystemDependencies(after = mutableSetOf(SystemDependencyConfig(LightSystem::class)))
  }

  override fun execute() {
    val nowNs = System.nanoTime()
    val deltaTime = (nowNs - lastFrameTimeNs) / 1_000_000_000f
    lastFrameTimeNs = nowNs

    // Skip frames with a large jump (first frame or after pauses) or a non-positive delta.
    if (deltaTime > 0.5f || deltaTime <= 0f) {
      // lastFrameTimeNs is already updated, so the frame after a skip gets a normal delta. No
      // light is touched on a skipped frame.
      return
    }

    for (entity in Query.where { has(ProjectionLight.id, Transform.id) }.eval()) {
      val projLight = entity.getComponent<ProjectionLight>()
      val transform = entity.getComponent<Transform>()

      try {
        // The finally block recycles both components even when processEntity returns early or
        // throws.
        processEntity(entity, projLight, transform, deltaTime)
      } finally {
        // Return the borrowed components to their pools.
        projLight.recycle()
        transform.recycle()
      }
    }
  }

  /**
   * Process a single projection light entity.
   * Creates or updates a SceneLight with projection texture binding.
   *
   * @param entity The entity with ProjectionLight component.
   * @param projLight The ProjectionLight component.
   * @param transform The Transform component.
   * @param deltaTime Time elapsed since last frame in seconds.
   */
  private fun processEntity(entity: Entity, projLight: ProjectionLight, transform: Transform, deltaTime: Float) {
    val state = states_.getOrPut(entity) { State() }

    // The state entry stays, so the cached texture survives a disable and enable cycle.
    if (!projLight.enabled) {
      // If disabled, destroy the light if it exists.
      state.light?.destroy()
      state.light = null
      return
    }

    // While the scene object future is missing or not done, resolution is retried every frame
    // without blocking. Once it is done, it is never retried, even if sourcePanel changes. A
    // non-panel result leaves texture null for good.
    if (!state.textureResolved) {
      // nullEntity means the light samples its own entity's panel.
      val panelEntity = if (projLight.sourcePanel == Entity.nullEntity()) entity else projLight.sourcePanel
      val sceneObjectSystem = systemManager.findSystem<SceneObjectSystem>()
      val sceneObjFuture = sceneObjectSystem.getSceneObject(panelEntity)

      if (sceneObjFuture != null && sceneObjFuture.isDone) {
        val sceneObj = sceneObjFuture.get()
        if (sceneObj is PanelSceneObject) {
          state.texture = sceneObj.texture()
        } else {
          Log.e(TAG, "Entity ${entity.id}: sceneObj is not PanelSceneObject: ${sceneObj?.javaClass?.name}")
        }
        state.textureResolved = true
      }
    }

    // Without a texture, no SceneLight is ever created or updated.
    val tex = state.texture ?: return

    if (projLight.useGpuSampling) {
      val worldPosition = transform.transform.t
      val color = Vector3(1f, 1f, 1f) // GPU sampling assumes white light base, texture does the work

      // A light that is missing or no longer valid is recreated, not updated.
      if (state.light != null && state.light!!.isValid) {
        state.light!!.update(
            worldPosition,
            projLight.range,
            color,
            projLight.intensity,
            type = if (projLight.lightType == LightType.SPOT) SceneLightType.Spot else SceneLightType.Point)
      } else {
        state.light =
            if (projLight.lightType == LightType.SPOT) {
              SceneLight.createSpotLight(
                  worldPosition,
                  Vector3(0f, -1f, 0f), // Default direction
                  projLight.range,
                  color,
                  projLight.intensity)
            } else {
              SceneLight.createPointLight(
                  worldPosition,
                  projLight.range,
                  color,
                  projLight.intensity)
            }
        // A fresh light has no projection texture, so binding must run again.
        state.gpuBound = false // Reset binding state
      }

      if (!state.gpuBound) {
        // Retried every frame until setProjectionTexture reports success.
        state.gpuBound = state.light?.setProjectionTexture(tex) == true
      }
    } else {
      // CPU Sampling Path
      // Release GPU binding if transitioning back to CPU mode
      if (state.gpuBound) {
        // Unbinds before CPU sampling drives the color.
        state.light?.setProjectionTexture(null)
        state.gpuBound = false
      }

      // Apply jitter to sample position if enabled
      val jitterX: Float
      val jitterY: Float
      if (projLight.jitterEnabled) {
        // Incremented before use, so the first index is 1, giving (0.5, 0.333). The modulo cycles
        // 64 points. Index 0 gives (0, 0).
        state.frameCount++
        // Use Halton sequence for low-discrepancy sampling pattern
        jitterX = halton(state.frameCount % 64, 2)
        jitterY = halton(state.frameCount % 64, 3)
      } else {
        jitterX = 0.5f
        jitterY = 0.5f
      }

      // Sample average color from texture at (center by default) using mip level.
      val sampled = tex.readAverageColor(colorBuffer, projLight.sampleMipLevel, jitterX, jitterY)

      // On a failed read, the previous smoothed color is kept and the light is still updated with
      // it.
      if (sampled) {
        // Apply exponential moving average smoothing.
        // lerp_factor = 1 - exp(-smoothing * dt * 60) for frame-rate independent smoothing.
        val lerpFactor = 1f - exp(-projLight.smoothingSpeed * deltaTime * 60f)
        state.currentColor =
            Vector3(
                x = state.currentColor.x + (colorBuffer[0] - state.currentColor.x) * lerpFactor,
                y = state.currentColor.y + (colorBuffer[1] - state.currentColor.y) * lerpFactor,
                z = state.currentColor.z + (colorBuffer[2] - state.currentColor.z) * lerpFactor,
            )
      }

      // Create or update SceneLight.
      val worldPosition = transform.transform.t

      if (state.light != null && state.light!!.isValid) {
        // Update existing light.
        state.light!!.update(
            worldPosition,
            projLight.range,
            state.currentColor,
            projLight.intensity,
            type = if (projLight.lightType == LightType.SPOT) SceneLightType.Spot else SceneLightType.Point)
      } else {
        // Create new light.
        state.light =
            if (projLight.lightType == LightType.SPOT) {
              // Spot lights are created pointing down (-Y). The update call passes no direction.
              SceneLight.createSpotLight(
                  worldPosition,
                  Vector3(0f, -1f, 0f), // Default direction
                  projLight.range,
                  state.currentColor,
                  projLight.intensity)
            } else {
              SceneLight.createPointLight(
                  worldPosition,
                  projLight.range,
                  state.currentColor,
                  projLight.intensity)
            }
      }
    }
  }

  override fun delete(entity: Entity) {
    // Removing the state as well as destroying the light means a reused entity starts with fresh
    // resolution and smoothing.
    val state = states_.remove(entity)
    state?.light?.destroy()
  }

  override fun destroy() {
    // Clean up all SceneLights.
    for (state in states_.values) {
      state.light?.destroy()
    }
    states_.clear()
    super.destroy()
  }

  companion object {
    private const val TAG = "ProjectionLight"
  }
}
