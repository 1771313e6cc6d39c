/*
 * Mirrors each entity that has Light and Transform components as a runtime SceneLight, keeping one
 * tracked entry per entity in a map. Each execute pass runs three steps in order. First it
 * reconciles entities whose Light or Visible changed, creating, enabling or disabling their
 * lights. Next it pushes full updates for entities whose Transform changed. Last it compares the
 * remaining tracked lights against their cached world pose and direction. A per-frame set makes
 * sure each entity is handled by only one of these steps.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.Entity
import com.meta.spatial.core.Pose
import com.meta.spatial.core.Query
import com.meta.spatial.core.SystemBase
import com.meta.spatial.core.Vector3
import com.meta.spatial.runtime.SceneLight
import com.meta.spatial.runtime.SceneLightType

internal class LightSystem : SystemBase() {
  /**
   * Holds only entities whose SceneLight creation returned non-null; a failed creation is retried
   * on that entity's next Light or Visible change.
   */
  private val tracked_ = HashMap<Entity, TrackedLight>()
  /**
   * Cleared at the start of each execute; add returns false for an entity already handled, so
   * later loops skip it.
   */
  private val processedEntities_ = HashSet<Entity>()

  private data class TrackedLight(
      val sceneLight: SceneLight,
      var lastPose: Pose,
      var lastDirection: Vector3,
      var enabled: Boolean,
  )

  override fun execute() {
    processedEntities_.clear()

    // Reconcile lifecycle (create / enable / disable) on Light or Visible change
    for (entity in Query.where { changed(Light.id).and(has(Transform.id)) }.eval()) {
      if (processedEntities_.add(entity)) reconcile(entity)
    }
    // An entity whose Light and Visible both changed is reconciled once, because the first loop
    // already added it.
    for (entity in
        Query.where { changed(Visible.id).and(has(Light.id, Transform.id)) }.eval()) {
      if (processedEntities_.add(entity)) reconcile(entity)
    }

    // Push property updates when Transform changes
    for (entity in Query.where { changed(Transform.id).and(has(Light.id)) }.eval()) {
      if (processedEntities_.add(entity)) {
        // Creation happens only in reconcile, so an entity with no tracked entry is skipped here.
        val existing = tracked_[entity] ?: continue
        val light = entity.getComponent<Light>()
        // An inactive light gets no update; reconcile applies the current pose when it becomes
        // active again.
        if (isActive(entity, light)) applyLight(existing, entity, light)
        light.recycle()
      }
    }

    // Refresh cached world pose for tracked entities not processed this frame
    for ((entity, trackedLight) in tracked_) {
      if (!processedEntities_.contains(entity)) {
        // Confirms the entity still holds a Light component before reading it; when the component
        // is gone, the tracked light is switched off and reconcile enables it again if a Light
        // returns.
        if (entity.hasComponent<Light>()) {
          val light = entity.getComponent<Light>()
          if (isActive(entity, light)) maybeUpdateWorldPose(trackedLight, entity, light)
          light.recycle()
        } else if (trackedLight.enabled) {
          trackedLight.sceneLight.setEnabled(false)
          trackedLight.enabled = false
        }
      }
    }
  }

  private fun reconcile(entity: Entity) {
    val light = entity.getComponent<Light>()
    val nowActive = isActive(entity, light)
    val tracked = tracked_[entity]

    // The first sighting always creates a SceneLight, even when inactive, so later toggles only
    // call setEnabled.
    if (tracked == null) {
      createLight(entity, light, nowActive)
    } else if (nowActive) {
      // setEnabled is called only on a transition, which keeps the enabled flag matched to the
      // scene light.
      if (!tracked.enabled) {
        tracked.sceneLight.setEnabled(true)
        tracked.enabled = true
      }
      applyLight(tracked, entity, light)
    } else if (tracked.enabled) {
      tracked.sceneLight.setEnabled(false)
      tracked.enabled = false
    }
    light.recycle()
  }

  /**
   * Both conditions must hold: a Light with enabled true on an entity whose Visible.isVisible is
   * false is inactive.
   */
  private fun isActive(entity: Entity, light: Light): Boolean = light.enabled && isVisible(entity)

  private fun isVisible(entity: Entity): Boolean {
      val visible = entity.tryGetComponent<Visible>()
      // Entities without a Visible component count as visible
      val result = visible?.isVisible ?: true
      visible?.recycle()
      return result
  }

  private fun createLight(entity: Entity, light: Light, active: Boolean) {
    val worldPose = getAbsoluteTransform(entity)
    // Rotates the local direction into world space; translation does not affect it.
    val worldDir = transformDirection(worldPose, light.direction)

    // Any type other than SPOT becomes a point light, which takes no direction or cone angles.
    val sceneLight =
        if (light.type == LightType.SPOT) {
            SceneLight.createSpotLight(
                worldPose.t,
                worldDir,
                light.range,
                light.color,
                light.intensity,
                light.spotOuterAngle,
                light.spotInnerAngle,
                light.castsShadow,
            )
        } else {
            SceneLight.createPointLight(
                worldPose.t,
                light.range,
                light.color,
                light.intensity,
                light.castsShadow,
            )
        }

    // A null result leaves the entity untracked.
    if (sceneLight != null) {
      if (!active) {
        // An inactive light is switched off right away and recorded as disabled.
        sceneLight.setEnabled(false)
      }
      tracked_[entity] =
          TrackedLight(
              sceneLight = sceneLight,
              lastPose = worldPose,
              lastDirection = worldDir,
              enabled = active,
          )
    }
  }

  /** Pushes a change to the underlying [SceneLight]. */
  private fun applyLight(existing: TrackedLight, entity: Entity, light: Light) {
    val worldPose = getAbsoluteTransform(entity)
    val worldDir = transformDirection(worldPose, light.direction)
    pushUpdate(existing, light, worldPose, worldDir)
  }

  private fun maybeUpdateWorldPose(existing: TrackedLight, entity: Entity, light: Light) {
    val worldPose = getAbsoluteTransform(entity)
    val worldDir = transformDirection(worldPose, light.direction)
    // Skips the update only on exact equality, so a light that has not moved causes no scene
    // update.
    if (existing.lastPose == worldPose && existing.lastDirection == worldDir) return
    pushUpdate(existing, light, worldPose, worldDir)
  }

  private fun pushUpdate(
      existing: TrackedLight,
      light: Light,
      worldPose: Pose,
      worldDir: Vector3,
  ) {
    // Sends every property each time, so color or range changes reach the scene light through any
    // update path.
    existing.sceneLight.update(
        position = worldPose.t,
        range = light.range,
        color = light.color,
        intensity = light.intensity,
        direction = worldDir,
        outerAngle = light.spotOuterAngle,
        innerAngle = light.spotInnerAngle,
        type = if (light.type == LightType.SPOT) SceneLightType.Spot else SceneLightType.Point,
        castsShadow = light.castsShadow,
    )
    // Caching here lets maybeUpdateWorldPose detect movement in later frames.
    existing.lastPose = worldPose
    existing.lastDirection = worldDir
  }

  /** Rotate a direction vector by the pose's quaternion: v' = q * v * conj(q). */
  private fun transformDirection(pose: Pose, dir: Vector3): Vector3 {
    val q = pose.q
    val qx = q.x
    val qy = q.y
    val qz = q.z
    val qw = q.w
    // The values tx through tw form q times v, with v treated as a quaternion whose w is 0. The
    // result multiplies that by the conjugate of q and keeps xyz. With the identity q (0,0,0,1), t
    // equals dir and the result is dir.
    val tx = qw * dir.x + qy * dir.z - qz * dir.y
    val ty = qw * dir.y + qz * dir.x - qx * dir.z
    val tz = qw * dir.z + qx * dir.y - qy * dir.x
    val tw = dir.x * -qx - dir.y * qy - dir.z * qz
    return Vector3(
        tx * qw + tw * -qx + ty * -qz - tz * -qy,
        ty * qw + tw * -qy + tz * -qx - tx * -qz,
        tz * qw + tw * -qz + tx * -qy - ty * -qx,
    )
  }

  override fun delete(entity: Entity) {
    // Does nothing for an entity that is not tracked.
    tracked_.remove(entity)?.sceneLight?.destroy()
  }

  override fun destroy() {
    for (tracked in tracked_.values) {
      tracked.sceneLight.destroy()
    }
    // Clearing after destruction leaves no entry that points to a destroyed light.
    tracked_.clear()
    super.destroy()
  }
}
