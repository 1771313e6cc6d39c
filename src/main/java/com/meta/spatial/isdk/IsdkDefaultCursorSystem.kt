/*
 * Draws per-frame pointer feedback for interaction sources: a laser beam, a morphing cursor quad
 * at the hit point, and a hand-proximity cursor quad. An observer registered at construction
 * queues pointer events from IsdkSystem. Each execute() call resets three pools that are built on
 * first use. It folds the queued events into one EntityHitInfo per source entity, carrying
 * selection, laser visibility and fade state over from the previous frame. It then borrows pooled
 * meshes to draw every source that has a Controller with laserEnabled. Pools, meshes and their
 * teardown closures are all released together in destroy().
 */
package com.meta.spatial.isdk

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.meta.spatial.core.Entity
import com.meta.spatial.core.Pose
import com.meta.spatial.core.Quaternion
import com.meta.spatial.core.SystemBase
import com.meta.spatial.core.Vector3
import com.meta.spatial.core.Vector4
import com.meta.spatial.runtime.BlendMode
import com.meta.spatial.runtime.DepthWrite
import com.meta.spatial.runtime.HitInfo
import com.meta.spatial.runtime.PointerEvent
import com.meta.spatial.runtime.PointerEventType
import com.meta.spatial.runtime.SceneMaterial
import com.meta.spatial.runtime.SceneMaterialAttribute
import com.meta.spatial.runtime.SceneMaterialDataType
import com.meta.spatial.runtime.SceneMesh
import com.meta.spatial.runtime.SceneObject
import com.meta.spatial.runtime.SortOrder
import com.meta.spatial.toolkit.AvatarAttachment
import com.meta.spatial.toolkit.Controller
import com.meta.spatial.toolkit.Transform
import kotlin.math.min
import kotlin.math.pow

/**
 * Default cursor system for the ISDK which handles drawing the default ISDK
 * cursor.
 */
class IsdkDefaultCursorSystem(val ctx: Context, val isdkSystem: IsdkSystem) : SystemBase() {

  // shared cursor mappings

  private lateinit var cursorPool: IsdkSceneObjectPool
  /**
   * Holds the hand-proximity cursor quads; built by getUnifiedMorphCursorPool on first use, so
   * read it only through that getter or behind an isInitialized check.
   */
  private lateinit var unifiedMorphCursorPool: IsdkSceneObjectPool
  /**
   * Holds the laser boxes; built by getLaserPool on first use.
   */
  private lateinit var laserPool: IsdkSceneObjectPool

  /**
   * When false, execute() returns before resetting pools or drawing anything; only enableInput
   * changes it.
   */
  var active: Boolean = true
    private set

  /**
   * Teardown closures for every mesh and pool created here, run in registration order by
   * destroy().
   */
  private val onDestroyWork = mutableListOf<() -> Unit>()

  /**
   * Wall-clock time of the previous execute() call, in milliseconds, used to derive the frame
   * delta for laser fading.
   */
  private var lastTime = System.currentTimeMillis()

  /**
   * Laser geometry and hysteresis distances in meters, chosen per source by whether it is a hand
   * (laserConfigHand) or anything else (laserConfigDefault).
   */
  data class PerDeviceLaserConfig(
      val surfaceOffset: Float,
      val originOffset: Float,
      val farToNearFadeLength: Float,
      val nearToFarFadeLength: Float,
  )

  /**
   * Values packed into the morph cursor shader's two Vector4 uniforms by drawMorphCursor; mutable
   * so execute() can override them when actuated.
   */
  @Suppress("Unused")
  private data class MorphCursorAttributes(
      var finalAlpha: Float,
      var selectionStrength: Float,
      var ringAnimationPercent: Float,
  )

  /**
   * Values packed into the unified cursor shader's two Vector4 uniforms by drawUnifiedMorphCursor;
   * the field order matches the positional constructor call in execute().
   */
  @Suppress("Unused")
  private data class UnifiedMorphCursorAttributes(
      var radius: Float,
      var finalAlpha: Float,
      var innerAlpha: Float,
      var blurStrength: Float,
      var selectionStrength: Float,
      var actuationStrength: Float,
      var hoverColor: Float,
  )

  // For a given entity, we only track the most recent event.
  // We also track whether the entity is currently being pressed or not (based on
  // Select vs. Unselect)
  private data class EntityHitInfo(
      val hitInfo: HitInfo,
      val isSelecting: Boolean,
      val isLaserHidden: Boolean,
      val isHandDevice: Boolean,
      val laserAlpha: Float,
      val unifiedCursorAlpha: Float,
      val sourceOrigin: Pose,
  )

  /**
   * Filled by the observer between frames and emptied by each execute() pass; an inactive pass
   * drops it.
   */
  private val eventQueue = mutableListOf<PointerEvent>()
  /**
   * Rebuilt every frame and keyed by event source, so a source with no event this frame drops out
   * and its cursor and laser disappear.
   */
  private val entityHitInfoMap = mutableMapOf<Entity, EntityHitInfo>()
  // Limit on how many cursors and lasers of each kind are drawn per frame
  private val maxContactPoints: Int = 4

  /**
   * Events whose hit distance is Float.MAX_VALUE are dropped here, so they never create a map
   * entry or a cursor.
   */
  private val handlePointerEvent: (PointerEvent) -> Unit = { pointerEvent
    ->
    if (pointerEvent.hitInfo.distance != Float.MAX_VALUE) {
      eventQueue.add(pointerEvent)
    }
  }

  init {
    // Registered at construction, so events arrive before the first execute() and are held in
    // eventQueue until then.
    isdkSystem.registerObserver(handlePointerEvent)
  }

  /**
   * Decoded eagerly at construction; a missing or undecodable dot_cursor drawable makes the
   * constructor throw IllegalArgumentException.
   */
  private val cursorBitmap: Bitmap =
      requireNotNull(
          BitmapFactory.decodeResource(
              ctx.resources, ctx.resources.getIdentifier("dot_cursor", "drawable", ctx.packageName))) {
            "BitmapFactory.decodeResource returned null for dot_cursor"
          }

  /**
   * Builds the pool and its single shared material on the first call only; later calls return the
   * same pool.
   */
  private fun getUnifiedMorphCursorPool(): IsdkSceneObjectPool {
    if (!::unifiedMorphCursorPool.isInitialized) {
      val material =
          SceneMaterial.custom(
              "data/shaders/isdk/cursor_unified_morph",
              arrayOf(
                  SceneMaterialAttribute("u_baseColorFactor", SceneMaterialDataType.Vector4),
                  SceneMaterialAttribute("u_modmapFactorAlphaCutOff", SceneMaterialDataType.Vector4)))

      // Translucent sort and blend with depth writes off, so overlapping cursors and lasers blend
      // instead of occluding each other.
      material.setSortOrder(SortOrder.TRANSLUCENT)
      material.setBlendMode(BlendMode.TRANSLUCENT)
      material.setDepthWrite(DepthWrite.DISABLE)
      material.setAttribute("u_baseColorFactor", Vector4(1f, 1f, 1f, 1f))
      material.setAttribute("u_modmapFactorAlphaCutOff", Vector4(1f, 1f, 1f, 1f))

      // Every quad this factory makes shares the one material built above and registers its own
      // destroy closure.
      val makeUnifiedMorphCursor: () -> SceneMesh = {
        val mesh: SceneMesh = SceneMesh.singleSidedQuad(1f, 1f, material)
        onDestroyWork.add { mesh.destroy() }
        mesh
      }
      unifiedMorphCursorPool = IsdkSceneObjectPool(scene, makeUnifiedMorphCursor, "IsdkCursorUnifiedMorph")
      // Registered after the pool is assigned, so destroy() can release it even though it is
      // created lazily.
      onDestroyWork.add { unifiedMorphCursorPool.destroy() }
    }
    return unifiedMorphCursorPool
  }

  /**
   * Same lazy pattern as getUnifiedMorphCursorPool, but with the cursor_morph shader.
   */
  private fun getCursorPool(): IsdkSceneObjectPool {
    if (!::cursorPool.isInitialized) {
      val material =
          SceneMaterial.custom(
              "data/shaders/isdk/cursor_morph",
              arrayOf(
                  SceneMaterialAttribute("u_baseColorFactor", SceneMaterialDataType.Vector4),
                  SceneMaterialAttribute("u_modmapFactorAlphaCutOff", SceneMaterialDataType.Vector4)))

      material.setSortOrder(SortOrder.TRANSLUCENT)
      material.setBlendMode(BlendMode.TRANSLUCENT)
      material.setDepthWrite(DepthWrite.DISABLE)
      material.setAttribute("u_baseColorFactor", Vector4(1f, 1f, 1f, 1f))
      material.setAttribute("u_modmapFactorAlphaCutOff", Vector4(1f, 1f, 1f, 1f))

      val makeCursor: () -> SceneMesh = {
        val mesh: SceneMesh = SceneMesh.singleSidedQuad(1f, 1f, material)
        onDestroyWork.add { mesh.destroy() }
        mesh
      }

      cursorPool = IsdkSceneObjectPool(scene, makeCursor, "IsdkCursor")
      onDestroyWork.add { cursorPool.destroy() }
    }
    return cursorPool
  }

  /**
   * Used for the viewer-to-hit-point distance that scales the morph cursor and its offset from the
   * surface.
   */
  private fun getHeadPose(): Pose {
    return scene.getViewerPose()
  }

  private fun getLaserPool(): IsdkSceneObjectPool {
    if (!::laserPool.isInitialized) {
      // Unlike the cursor pools, each laser box gets its own material. The box spans z 0..1 and is
      // centered in x/y, so scaling z by the length stretches it forward from the pose origin.
      val makeLaser: () -> SceneMesh = {
        val laserMin = Vector3(-1f, -1f, 0f)
        val laserMax = Vector3(1f, 1f, 1f)

        val pointerMaterial =
            SceneMaterial.custom("data/shaders/isdk/pointerlaser", arrayOf(SceneMaterialAttribute("albedoFactor", SceneMaterialDataType.Vector4)))

        pointerMaterial.setSortOrder(SortOrder.TRANSLUCENT)
        pointerMaterial.setBlendMode(BlendMode.TRANSLUCENT)
        pointerMaterial.setDepthWrite(DepthWrite.DISABLE)

        val mesh: SceneMesh = SceneMesh.box(laserMin, laserMax, pointerMaterial)
        onDestroyWork.add { mesh.destroy() }
        mesh
      }
      laserPool = IsdkSceneObjectPool(scene, makeLaser, "IsdkLaser")
      onDestroyWork.add { laserPool.destroy() }
    }
    return laserPool
  }

  private fun drawUnifiedMorphCursor(
      point: Vector3,
      normal: Vector3,
      cursorScale: Float,
      attrs: UnifiedMorphCursorAttributes,
  ) {

    val pool: IsdkSceneObjectPool = getUnifiedMorphCursorPool()
    // Caps drawing at maxContactPoints quads per frame; further calls are silently ignored until
    // the pools are reset in the next execute().
    if (pool.getBorrowedCount() >= maxContactPoints) {
      return
    }
    val cursor = pool.borrow()
    cursor.setPosition(point)
    // Turns the quad's -forward face to the surface normal so it lies flat on the hit surface.
    cursor.setRotationQuat(
        Quaternion.fromTwoVectors(
            -Vector3.forward,
            normal,
        ))

    // Scales only x and y; the quad is flat, so z stays 1.
    cursor.setScale(Vector3(cursorScale, cursorScale, 1f))

    // Channel packing must match the cursor_unified_morph shader: radius, blur, alpha and
    // selection in the first vector; actuation, inner alpha and hover color in the second.
    val baseColorFactor =
        Vector4(
            attrs.radius,
            attrs.blurStrength,
            attrs.finalAlpha,
            attrs.selectionStrength,
        )
    val modmapFactorAlphaCutOff =
        Vector4(
            attrs.actuationStrength,
            attrs.innerAlpha,
            attrs.hoverColor,
            0.0f,
        )

    val material = cursor.materials!!.first()
    material.setAttribute("u_baseColorFactor", baseColorFactor)
    material.setAttribute("u_modmapFactorAlphaCutOff", modmapFactorAlphaCutOff)
  }

  private fun drawMorphCursor(
      point: Vector3,
      normal: Vector3,
      cursorScale: Float,
      attrs: MorphCursorAttributes,
  ) {

    val pool: IsdkSceneObjectPool = getCursorPool()
    // Same per-frame cap as the unified cursor, counted separately for this pool.
    if (pool.getBorrowedCount() >= maxContactPoints) {
      return
    }
    val cursor = pool.borrow()
    cursor.setPosition(point)
    cursor.setRotationQuat(
        Quaternion.fromTwoVectors(
            -Vector3.forward,
            normal,
        ))

    cursor.setScale(Vector3(cursorScale, cursorScale, 1f))

    // Only the y and z channels of the first vector and x of the second carry data; the rest are
    // fixed at zero.
    val baseColorFactor =
        Vector4(
            0f,
            attrs.selectionStrength,
            attrs.finalAlpha,
            0.0f,
        )
    val modmapFactorAlphaCutOff =
        Vector4(
            attrs.ringAnimationPercent,
            0.0f,
            0.0f,
            0.0f,
        )

    val material = cursor.materials!!.first()
    material.setAttribute("u_baseColorFactor", baseColorFactor)
    material.setAttribute("u_modmapFactorAlphaCutOff", modmapFactorAlphaCutOff)
  }

  private fun drawLaser(pointerPose: Pose, pointerLength: Float, pointerWidth: Float, albedoFactor: Vector4) {
    val pool: IsdkSceneObjectPool = getLaserPool()
    // Lasers have their own cap, so up to maxContactPoints lasers and the same number of each
    // cursor kind can appear per frame.
    if (pool.getBorrowedCount() >= maxContactPoints) {
      return
    }

    val pointerObject: SceneObject = pool.borrow()
    pointerObject.setPosition(pointerPose.t.x, pointerPose.t.y, pointerPose.t.z)
    pointerObject.setRotationQuat(pointerPose.q)
    // Width scales x and y of the box, and length scales z along the pose's forward axis.
    pointerObject.setScale(Vector3(pointerWidth, pointerWidth, pointerLength))

    pointerObject.materials!!.first().setAttribute("albedoFactor", albedoFactor)
  }

  // cursor configs
  var cursorConfigScale: Float = 0.00032f
  /**
   * Morph cursor size grows linearly with viewer distance: at 1 m the unscaled size is 0.00032 +
   * 0.0112 = 0.01152.
   */
  var cursorConfigDepthScale: Float = 0.0112f
  /**
   * Multiplies cursor size while actuated; 1 leaves the size unchanged on select.
   */
  var cursorConfigActuatedRatio: Float = 1F
  var cursorConfigZOffset: Float = 0.01f
  /**
   * With the 0.01 base offset, a cursor seen from 1 m sits 0.0125 m off the surface along its
   * normal.
   */
  var cursorConfigDepthZOffset: Float = 0.0025f
  var cursorConfigScaleMultiplier: Float = 1.1f

  var unifiedCursorConfigRadiusLeastPinch: Float = 0.24f
  var unifiedCursorConfigRadiusMostPinch: Float = 0.2f
  /**
   * Scales the unselected unified cursor's alpha, which falls off with the inverse square of hand
   * distance.
   */
  var unifiedCursorConfigHoverStrength: Float = 1.25f
  var unifiedCursorConfigScale: Float = 0.0165f

  // laser configs
  var laserConfigColorNormal: Vector3 = Vector3(1.0f, 1.0f, 1.0f)
  /**
   * RGB used for the laser while the source is selecting; the alpha comes from the per-source
   * fade.
   */
  var laserConfigColorActuated: Vector3 = Vector3(0.0f, 0.12f, 0.47f)
  var laserConfigWidth: Float = 0.0005f
  /**
   * Seconds for a full 0→1 or 1→0 laser fade; at 16 ms frames each step is about 0.107, so about
   * ten frames.
   */
  var laserConfigFadeTime: Float = 0.15f
  /**
   * Upper bound in meters on drawn laser length, whatever the hit distance.
   */
  val laserConfigMaxLength: Float = 0.25f
  // Per-device-type config for laser appearance
  var laserConfigHand: PerDeviceLaserConfig =
      PerDeviceLaserConfig(
          surfaceOffset = 0.05f,
          originOffset = 0.1f,
          farToNearFadeLength = 0.15f,
          nearToFarFadeLength = 0.2f,
      )
  /**
   * Non-hand sources have no origin offset and zero fade lengths, so their laser hides only within
   * 0.05 m of the surface.
   */
  var laserConfigDefault: PerDeviceLaserConfig = PerDeviceLaserConfig(
      surfaceOffset = 0.05f,
      originOffset = 0.0f,
      farToNearFadeLength = 0.0f,
      nearToFarFadeLength = 0.0f,
  )

  /**
   * True only when the source's AvatarAttachment type is exactly "left_hand" or "right_hand". If
   * there is no attachment, the safe calls yield null and the result is false.
   */
  private fun isHandDevice(sourceEntity: Entity): Boolean {
    val avatarAttachment = sourceEntity.tryGetComponent<AvatarAttachment>()
    return avatarAttachment?.type == "left_hand" || avatarAttachment?.type == "right_hand"
  }

  override fun execute() {
    // calculate delta time using wall clock time
    val newTime = System.currentTimeMillis()
    // Milliseconds to seconds, capped at 0.1. A 16 ms frame gives 0.016, while a 500 ms stall
    // gives 0.1, so the laser never jumps more than two-thirds of a fade in one step.
    val deltaTime = ((newTime - lastTime) * 0.001f).coerceAtMost(0.1f)
    // Updated before the active check, so time spent disabled does not appear as one large delta
    // after re-enabling.
    lastTime = newTime

    if (!active) {
      // Events that arrive while disabled are dropped, so none are drawn late on re-enabling.
      eventQueue.clear()
      return
    }

    // First reset all objects handled in this system: cursor, unifiedCursor and laser
    getCursorPool().reset()
    // All three pools are reset before any draw, so this frame's borrows start from zero against
    // the maxContactPoints cap.
    getUnifiedMorphCursorPool().reset()
    getLaserPool().reset()

    // Snapshot of last frame's state, read as prevHitInfo. Clearing the live map means only
    // sources with an event this frame get drawn.
    val existingHitInfoMap = entityHitInfoMap.toMap()
    entityHitInfoMap.clear()

    // record the new hit events
    eventQueue.forEach { pointerEvent ->
      // Events whose pointer type has the cursor-disabled bit set get no cursor
      if ((pointerEvent.pointerType and IsdkSystem.PointerTypeBits.CURSOR_DISABLED) == 0) {
        // For this pointer entity, read the previous selection state
        val prevHitInfo = existingHitInfoMap[pointerEvent.source]
        // Select sets actuation and Unselect clears it; any other event keeps last frame's state,
        // and a source with no prior entry is not actuated.
        val isActuated =
            pointerEvent.type == PointerEventType.Select.id ||
                (pointerEvent.type != PointerEventType.Unselect.id && (prevHitInfo?.isSelecting ?: false))

        val entityTransform = pointerEvent.source.getComponent<Transform>().transform
        // Reuses last frame's hand classification, so the attachment component is read only when a
        // source first appears.
        val isHandDevice = prevHitInfo?.isHandDevice ?: isHandDevice(pointerEvent.source)
        val handDeviceConfig = if (isHandDevice) laserConfigHand else laserConfigDefault

        val interactionSourceBehavior = isdkSystem.getInteractionEventSourceBehavior(pointerEvent)
        val isLaserHidden: Boolean
        val unifiedCursorAlpha: Float
        // In far-field mode the laser toggles with hysteresis. For a hand 0.22 m from the hit,
        // surfaceDist is 0.17: a visible laser stays visible (0.17 > 0.15), and a hidden one stays
        // hidden (0.17 <= 0.2).
        if (interactionSourceBehavior == InteractionEventSourceBehavior.FAR_FIELD_HOVER_SIGNAL_ACTUATE) {
          // Hide the laser near the surface; a hidden laser uses the longer fade length
          val surfaceDist =
              entityTransform.t.distanceTo(pointerEvent.hitInfo.point) - handDeviceConfig.surfaceOffset
          isLaserHidden =
              if (prevHitInfo != null && prevHitInfo.isLaserHidden) {
                surfaceDist <= handDeviceConfig.nearToFarFadeLength
              } else {
                surfaceDist <= handDeviceConfig.farToNearFadeLength
              }
          // Far-field sources never show the hand-proximity cursor.
          unifiedCursorAlpha = 0.0f
        } else {
          // Every other mode hides the laser, and only collider-hover sources get the proximity
          // cursor.
          isLaserHidden = true
          val isHandPinching = interactionSourceBehavior == InteractionEventSourceBehavior.COLLIDER_HOVER_CONTACT_ACTUATE
          unifiedCursorAlpha = if (isHandPinching) 1.0f else 0.0f
        }

        // Fade the laser in or out over laserConfigFadeTime
        var laserOpacity = prevHitInfo?.laserAlpha ?: if (isLaserHidden) 0.0f else 1.0f
        // The opacity starts from last frame's value, or jumps straight to its target for a new
        // source. It is clamped to 0..1 when stored, so overshoot from a large delta is discarded.
        if (isLaserHidden && laserOpacity > 0.0f) {
          laserOpacity -= deltaTime / laserConfigFadeTime
        } else if (!isLaserHidden && laserOpacity < 1.0f) {
          laserOpacity += deltaTime / laserConfigFadeTime
        }

        // Persist event
        entityHitInfoMap[pointerEvent.source] =
            EntityHitInfo(
                pointerEvent.hitInfo,
                isActuated,
                isLaserHidden,
                isHandDevice,
                laserOpacity.coerceIn(0.0f, 1.0f),
                unifiedCursorAlpha,
                entityTransform,
            )
      }
    }
    // If several events share a source, the last one in the queue wins because each overwrites the
    // map entry.
    eventQueue.clear()

    // for the items in our event map, add them to the draw list
    entityHitInfoMap.forEach { sourceEntity, hitEvent ->
      // Sources without a Controller component are skipped, so they get neither a laser nor a
      // cursor.
      if (!sourceEntity.hasComponent<Controller>()) {
        return@forEach
      }
      val controller = sourceEntity.getComponent<Controller>()
      val shouldDrawLaser = controller.laserEnabled
      // laserEnabled is copied into a local before recycle(), so the component is not read
      // afterwards.
      controller.recycle()
      // Both the laser-plus-cursor and the proximity cursor are drawn only inside this branch, so
      // a disabled laser suppresses all three visuals.
      if (shouldDrawLaser) {
        val hitInfo = hitEvent.hitInfo
        // Get the entity's world position (transformed by entity's
        // transform)
        val entityTransform = sourceEntity.getComponent<Transform>().transform
        // The laser runs from the entity's world position towards the hit point
        val directionToHitPoint = hitInfo.point - entityTransform.t
        // The guard below skips every visual for a source whose transform sits exactly on its hit
        // point.
        val directionLength = directionToHitPoint.length()
        // Prevent divide by zero
        if (directionLength <= 0) {
          return@forEach
        }
        val direction =
            Vector3(
                directionToHitPoint.x / directionLength,
                directionToHitPoint.y / directionLength,
                directionToHitPoint.z / directionLength,
            )

        // The laser starts originOffset along the aim direction; for hands that is 0.1 m from the
        // entity origin.
        val worldPos =
            entityTransform.t +
                direction * (if (hitEvent.isHandDevice) laserConfigHand else laserConfigDefault).originOffset
        // Uses the entity's own rotation rather than the computed direction, so the box points
        // along the entity's forward axis.
        val position = Pose(worldPos, entityTransform.q)

        // Shorten the laser by the device's origin and surface offsets, capped at laserConfigMaxLength
        val pointerLength =
            min(
                (directionLength - (if (hitEvent.isHandDevice) laserConfigHand else laserConfigDefault).originOffset - (if (hitEvent.isHandDevice) laserConfigHand else laserConfigDefault).surfaceOffset),
                laserConfigMaxLength)
        val isActuated = hitEvent.isSelecting

        // Pointer related action (currently, this is only Laser Cursor drawing)
        val distFromPerson = getHeadPose().t.distanceTo(hitInfo.point)
        // The morph cursor is tied to laser visibility, so it fades with the laser and vanishes
        // once the opacity reaches zero.
        if (hitEvent.laserAlpha > 0.0f) {
          val laserAlbedoFactor = if (isActuated) laserConfigColorActuated else laserConfigColorNormal
          drawLaser(
              position,
              pointerLength,
              laserConfigWidth,
              Vector4(laserAlbedoFactor.x, laserAlbedoFactor.y, laserAlbedoFactor.z, hitEvent.laserAlpha),
          )

          // Default cursor drawing logic
          val scaleMult = (if (isActuated) cursorConfigActuatedRatio else 1f)
          // At 1 m from the viewer, not actuated: 1 × (0.00032 + 0.0112) × 1.1 ≈ 0.01267.
          val cursorScale = scaleMult * (cursorConfigScale + distFromPerson * cursorConfigDepthScale) * cursorConfigScaleMultiplier
          val localPos = hitInfo.point
          val localOffset = hitInfo.normal * (cursorConfigZOffset + cursorConfigDepthZOffset * distFromPerson)
          val baseCursorAttributes = MorphCursorAttributes(hitEvent.laserAlpha, 0f, 0f)

          // Actuation forces full opacity even mid-fade, and turns on the shader's selection
          // channel.
          if (isActuated) {
            baseCursorAttributes.finalAlpha = 1f
            baseCursorAttributes.selectionStrength = 1f
          }
          drawMorphCursor(localPos + localOffset, hitInfo.normal, cursorScale, baseCursorAttributes)
        }
        // Omni-present Hand-to-surface proximity cursor handling
        if (hitEvent.unifiedCursorAlpha > 0.0f) {
          // Hand -> surface distance, reduced by fixed offsets
          val dist = (entityTransform.t - hitInfo.point).length() - 0.005f - 0.04f
          val maxDist = 0.1f
          // The lower clamp keeps a hand inside the 0.045 m margin at distance zero. The ratio is
          // against 0.1 and at most 1, so 0.05 gives 0.5 and a size of lerp(1, 3, 0.5) = 2, which
          // is a scale of 0.033, and 0.1 or more gives the largest size, 3.
          val distMapped = dist.coerceIn(0.0f, 15.0f)
          val ratio = (distMapped / maxDist).coerceAtMost(1f)
          val sizeRatio = if (isActuated) 1f else MathUtils.lerp(1f, 3f, ratio)
          val cursorScale = unifiedCursorConfigScale * sizeRatio
          val cursorZOffset = 0.1f
          // The finalAlpha passed here only gates drawing; both branches below overwrite it.
          val baseCursorAttributes =
              UnifiedMorphCursorAttributes(
                  unifiedCursorConfigRadiusLeastPinch,
                  hitEvent.unifiedCursorAlpha,
                  1.0f,
                  0.0f,
                  0.0f,
                  0.0f,
                  0.5f,
              )
          if (isActuated) {
            baseCursorAttributes.blurStrength = 0f
            baseCursorAttributes.radius = unifiedCursorConfigRadiusMostPinch
            baseCursorAttributes.finalAlpha = 1f
            baseCursorAttributes.selectionStrength = 0f
          } else {
            baseCursorAttributes.radius = unifiedCursorConfigRadiusLeastPinch
            baseCursorAttributes.innerAlpha = 1.0f
            baseCursorAttributes.blurStrength = 0.9f
            // Inverse-square falloff. At dist 0.05: 1 / (0.95²) × 0.9 × 1.25 ≈ 1.25. At dist 0: 1
            // / (0.45²) × 1.125 ≈ 5.56.
            baseCursorAttributes.finalAlpha =
                1.0f / ((distMapped + 0.045) * 10.0).pow(2.0).toFloat() * 0.9f * unifiedCursorConfigHoverStrength
          }
          // Compute the positional offset (along surface normal)
          val localPos = hitInfo.point
          // Center offset is 0.01 × 0.1 = 0.001 m along the normal, much closer to the surface
          // than the morph cursor.
          val localOffset = hitInfo.normal * (cursorConfigZOffset)
          // hand-to-surface proximity cursor center offset
          val localCenterOffset = localOffset * (cursorZOffset)
          drawUnifiedMorphCursor(localPos + localCenterOffset, hitInfo.normal, cursorScale, baseCursorAttributes)
        }
      }
    }
  }

  /**
   * Toggle whether this system draws cursors and lasers. When false, the
   * drawn objects are cleared and nothing is drawn.
   *
   * @param enabled true if this system should draw cursors and lasers; false
   * if it should not.
   */
  fun enableInput(enabled: Boolean) {
    active = enabled
    // Only pools that already exist are reset, so disabling never forces creation of pools,
    // materials or meshes.
    if (!enabled) {
      if (::cursorPool.isInitialized) {
        cursorPool.reset()
      }
      if (::laserPool.isInitialized) {
        laserPool.reset()
      }
      if (::unifiedMorphCursorPool.isInitialized) {
        unifiedMorphCursorPool.reset()
      }
    }
  }

  override fun destroy() {
    super.destroy()
    // Runs every registered closure, releasing both the pools and each mesh their factories
    // created.
    onDestroyWork.forEach { fn -> fn() }
  }

}
