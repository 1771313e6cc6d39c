/*
 * Drives interactive resizing of panels by dragging their edge and corner handles. Each frame it
 * registers a pointer observer on every panel whose resize settings enable it. A Select on a
 * handle segment, or a fresh trigger press for controllers, opens a ResizeSession that snapshots
 * the panel's starting pose, size and scale. While a session is open, processActiveResizes
 * projects the interactor's ray onto the panel's starting plane, turns the cursor movement into
 * clamped, smoothed dimensions, and writes the resulting Scale along with the overlay, clip and
 * outset updates. endResize runs on an Unselect, a Cancel or a released trigger; it plays
 * feedback, clears the active corner and, in Relayout mode, converts the final scale into a pixel
 * resize.
 */
package com.meta.spatial.isdk

import android.util.Log
import com.meta.spatial.core.Entity
import com.meta.spatial.core.Query
import com.meta.spatial.core.SpatialLogger
import com.meta.spatial.core.SystemBase
import com.meta.spatial.core.Vector2
import com.meta.spatial.core.Vector3
import com.meta.spatial.core.Vector4
import com.meta.spatial.isdk.MathUtils.Resize
import com.meta.spatial.runtime.BlendMode
import com.meta.spatial.runtime.ButtonBits
import com.meta.spatial.runtime.Crop
import com.meta.spatial.runtime.PanelSceneObject
import com.meta.spatial.runtime.PointerEvent
import com.meta.spatial.runtime.PointerEventType
import com.meta.spatial.runtime.Scene
import com.meta.spatial.runtime.SceneAudioAsset
import com.meta.spatial.runtime.SceneMaterial
import com.meta.spatial.runtime.SceneMaterialAttribute
import com.meta.spatial.runtime.SceneMaterialDataType
import com.meta.spatial.runtime.SceneMesh
import com.meta.spatial.runtime.SceneObject
import com.meta.spatial.runtime.SortOrder
import com.meta.spatial.toolkit.Controller
import com.meta.spatial.toolkit.ControllerType
import com.meta.spatial.toolkit.Scale
import com.meta.spatial.toolkit.ScaleSystem
import com.meta.spatial.toolkit.SceneObjectSystem
import com.meta.spatial.toolkit.Transform
import com.meta.spatial.toolkit.getAbsoluteTransform

/**
 * Manages edge and corner scaling for [IsdkPanelResize] panels.
 *
 * Responsibilities:
 * - Observe pointer events via [IsdkSystem] to detect resize gestures.
 * - Calculate new dimensions based on the dragged handle and [IsdkPanelResize] settings.
 * - Update the entity's [com.meta.spatial.toolkit.Scale] component.
 * - Adjust the panel's handle outset while a Relayout resize is in progress.
 * - Manage feedback (haptics, audio, mesh overlays).
 */
internal class IsdkResizeSystem : SystemBase() {
  /**
   * Set by the first execute, which loads assets and looks up sibling systems there rather than in
   * the constructor.
   */
  private var isInitialized = false

  /**
   * Null when no IsdkSystem is registered. In that case no observers are added and segment lookup
   * returns null, so no resize can start.
   */
  private var isdkSystem: IsdkSystem? = null
  /**
   * One observer handle per panel entity. Presence in this map is what prevents a second observer
   * from being registered for the same panel.
   */
  private val panelObserverHandles = mutableMapOf<Entity, IsdkSystem.InteractableObserverHandle>()
  /**
   * Cached id of the panelSegmentType event decorator, looked up on first use.
   */
  private var panelSegmentTypeDecoratorId: Long? = null

  /**
   * Holds at most one session per panel, keyed by the panel entity. Sessions are added by
   * beginResize and removed only by endResize or delete.
   */
  private val activeResizes = mutableMapOf<Entity, ResizeSession>()

  private var grabAudio: SceneAudioAsset? = null
  private var dropAudio: SceneAudioAsset? = null
  private var resizeCoverMesh: SceneMesh? = null
  private var resizeCoverMaterial: SceneMaterial? = null
  /**
   * True when a ScaleSystem exists; scale changes are then also pushed directly to the panel's
   * scene object.
   */
  private var useLayerScale = true

  /**
   * targetDimensions is the clamped size the cursor asks for, and computedDimensions trails it
   * through smoothing. computedScale is derived from computedDimensions, and lastUpdateTimeMillis
   * supplies the frame delta for smoothing.
   */
  private data class ResizeDragState(
      var targetDimensions: Vector2 = Vector2(0f, 0f),
      var computedDimensions: Vector2 = Vector2(0f, 0f),
      var computedScale: Vector3 = Vector3(1f, 1f, 1f),
      var lastUpdateTimeMillis: Long = 0L,
  )

  /**
   * Everything a drag needs, fixed at beginResize; only dragState changes during the drag.
   */
  private data class ResizeSession(
      val corner: HandleSegmentType,
      val interactorEntity: Entity,
      val isController: Boolean,
      val resizeMode: ResizeMode,
      val startSnapshot: ResizeStartSnapshot,
      val dragState: ResizeDragState,
      val panelSceneObject: SceneObject,
      val meshOverlay: SceneObject?,
      val relayoutResources: RelayoutRenderingResources?,
  )

  /**
   * Each frame, observers are brought up to date, open sessions are advanced, and then released
   * controller sessions are closed. A controller therefore still gets one last size update in the
   * frame it lets go.
   */
  override fun execute() {
    if (!isInitialized) {
      initializeAssets()
      isdkSystem = systemManager.tryFindSystem<IsdkSystem>()
      useLayerScale = systemManager.tryFindSystem<ScaleSystem>() != null
      isInitialized = true
    }

    updateObservers()
    processActiveResizes()
    pollControllerEndResize()
  }

  /**
   * Only entities whose resize or dimension components changed this frame are examined, so
   * enabling or disabling resize takes effect when those components change.
   */
  private fun updateObservers() {
    val system = isdkSystem ?: return

    for (entity in
        Query.where {
              has(IsdkPanelResize.id, IsdkPanelDimensions.id) and
                  changed(IsdkPanelResize.id, IsdkPanelDimensions.id)
            }
            .eval()) {
      // A missing component and enabled == false both fall to the else branch and drop any
      // existing observer.
      if (entity.tryGetComponent<IsdkPanelResize>()?.enabled == true) {
        if (!panelObserverHandles.containsKey(entity)) {
          val handle =
              system.registerInteractableObserver(entity) { event ->
                processPointerEvent(entity, event)
              }
          panelObserverHandles[entity] = handle
        }
      } else {
        panelObserverHandles.remove(entity)?.let { system.unregisterInteractableObserver(it) }
      }
    }
  }

  override fun delete(entity: Entity) {
    // Drops the observer and any open session when a panel entity goes away. The overlay is
    // destroyed, but no release feedback plays.
    panelObserverHandles.remove(entity)?.let { handle -> isdkSystem?.unregisterInteractableObserver(handle) }
    activeResizes.remove(entity)?.let { session -> session.meshOverlay?.destroy() }
  }

  /**
   * Hand input starts a drag on Select and ends it on Unselect or Cancel. Controller input starts
   * only on the frame the trigger is first pressed, and its end is detected by
   * pollControllerEndResize instead.
   */
  private fun processPointerEvent(panelEntity: Entity, event: PointerEvent) {
    val segmentTypeValue = getSegmentTypeFromEvent(event)
    val activeSession = activeResizes[panelEntity]
    val isUnselect =
        event.type == PointerEventType.Unselect.id || event.type == PointerEventType.Cancel.id
    // True only while a session exists and this event comes from the interactor that opened it.
    val isSourceMatch = activeSession?.interactorEntity == event.source

    if (segmentTypeValue?.isResizeCorner() == true) {
      val resizeComponent = panelEntity.tryGetComponent<IsdkPanelResize>() ?: return
      if (!resizeComponent.enabled) return

      // A second interactor cannot take over or restart a resize already driven by another one.
      if (activeSession != null && !isSourceMatch) return

      val sourceController = event.source.tryGetComponent<Controller>()
      val isController = sourceController?.type == ControllerType.CONTROLLER

      when {
        isController && isControllerTriggerJustPressed(sourceController) -> {
          beginResize(panelEntity, segmentTypeValue, event.hitInfo.point, resizeComponent, event.source)
        }
        !isController && event.type == PointerEventType.Select.id -> {
          beginResize(panelEntity, segmentTypeValue, event.hitInfo.point, resizeComponent, event.source)
        }
        !isController && isUnselect -> {
          endResize(panelEntity)
        }
      }
    } else if (isUnselect && isSourceMatch) {
      // Releasing off the handle still ends the drag, but only for the interactor that owns it.
      endResize(panelEntity)
    }
  }

  /**
   * A controller session ends when the trigger is no longer held or the controller component has
   * disappeared.
   */
  private fun pollControllerEndResize() {
    // Iterate over a copy: endResize removes entries from activeResizes.
    for ((entity, session) in activeResizes.toList()) {
      if (!session.isController) continue
      val controller = session.interactorEntity.tryGetComponent<Controller>()
      val isReleased = controller == null || !isControllerTriggerPressed(controller)
      // The Controller component is recycled after being read; nothing is recycled when it is
      // null.
      controller?.recycle()
      if (isReleased) {
        endResize(entity)
      }
    }
  }

  /**
   * Maps the event's panelSegmentType decorator value onto HandleSegmentType by ordinal. A missing
   * system, decorator or value, or an ordinal outside the enum, yields null, and the event is
   * treated as not touching a handle.
   */
  private fun getSegmentTypeFromEvent(event: PointerEvent): HandleSegmentType? {
    val system = isdkSystem ?: return null
    if (panelSegmentTypeDecoratorId == null) {
      panelSegmentTypeDecoratorId = system.getEventDecoratorId("panelSegmentType")
    }
    val decoratorId = panelSegmentTypeDecoratorId ?: return null
    val segmentTypeValue = system.getEventDecoratorValueLong(event, decoratorId) ?: return null
    return HandleSegmentType.entries.getOrNull(segmentTypeValue.toInt())
  }

  /**
   * Requires the panel's PanelSceneObject to exist already, since getNow(null) does not wait for
   * it; otherwise an error is logged and no session starts.
   */
  private fun beginResize(
      entity: Entity,
      corner: HandleSegmentType,
      startPoint: Vector3,
      resizeComponent: IsdkPanelResize,
      interactorEntity: Entity,
  ) {
    val panelSceneObject: PanelSceneObject =
        (systemManager.findSystem<SceneObjectSystem>().getSceneObject(entity)?.getNow(null)
            as? PanelSceneObject)
            ?: run {
              Log.e(TAG, "No PanelSceneObject found during beginResize")
              return
            }

    // Relayout is refused on a cropped panel with a warning, and no session, feedback or component
    // change happens.
    if (resizeComponent.resizeMode == ResizeMode.Relayout &&
        panelSceneObject.crop() != Crop.NONE) {
      if (SpatialLogger.isLoggable(SpatialLogger.Level.WARN, logger.category)) {
        SpatialLogger.log(
            SpatialLogger.Level.WARN,
            logger.category,
            logger.scopeName,
            "Ignoring Relayout resize on cropped panel (entity=${entity.id}): " +
                "ResizeMode.Relayout and PanelSceneObject.setCrop both drive the layer clip " +
                "and cannot coexist on one panel. " +
                "Use ResizeMode.Simple to resize a cropped panel.",
            emptyMap())
      }
      return
    }

    // Rotates the +Z axis by the panel's absolute rotation. The result is passed to the snapshot
    // together with the hit point where the drag began.
    val planeNormal = getAbsoluteTransform(entity).q.rotate(Vector3(0f, 0f, 1f))
    val snapshot = captureResizeStartSnapshot(entity, panelSceneObject, planeNormal, startPoint)
    // Starting size in meters is the base dimensions times the start scale, e.g. 1.0 x 0.5 m at
    // scale 1.2 gives 1.2 x 0.6 m.
    val originalDimensions =
        Vector2(
            snapshot.panelDimensionsMeters.x * snapshot.scale.x,
            snapshot.panelDimensionsMeters.y * snapshot.scale.y)

    // Writing the component back publishes the active corner to anything reading IsdkPanelResize.
    resizeComponent.activeResizeCorner = mapToCornerState(corner)
    entity.setComponent(resizeComponent)

    val meshOverlay = createMeshOverlay(entity, originalDimensions.x, originalDimensions.y)
    val relayoutResources = captureRelayoutResources(resizeComponent, panelSceneObject)

    // Dividing the scaled size by the base size gives back the start scale in x and y, e.g. 1.2 /
    // 1.0 = 1.2; z is kept from the snapshot.
    val originalScale =
        Vector3(
            originalDimensions.x / snapshot.panelDimensionsMeters.x,
            originalDimensions.y / snapshot.panelDimensionsMeters.y,
            snapshot.scale.z)

    // Target and computed dimensions start equal, so smoothing begins at rest. The timestamp is
    // taken now so the first frame's delta stays short.
    activeResizes[entity] =
        ResizeSession(
            corner = corner,
            interactorEntity = interactorEntity,
            isController = isControllerInput(interactorEntity),
            resizeMode = resizeComponent.resizeMode,
            startSnapshot = snapshot,
            dragState =
                ResizeDragState(
                    targetDimensions = originalDimensions,
                    computedDimensions = originalDimensions,
                    computedScale = originalScale,
                    lastUpdateTimeMillis = System.currentTimeMillis(),
                ),
            panelSceneObject = panelSceneObject,
            meshOverlay = meshOverlay,
            relayoutResources = relayoutResources,
        )

    IsdkPanelHandleHaptics.playSelectHapticFeedback(scene.spatialInterface, interactorEntity)
    grabAudio?.let { scene.playSound(it) }
  }

  /**
   * Advances every session once per frame, even without new pointer events, so smoothing keeps
   * converging after the cursor stops.
   */
  private fun processActiveResizes() {
    for ((entity, session) in activeResizes) {
      val resizeComponent = entity.tryGetComponent<IsdkPanelResize>() ?: continue
      if (computeDimensions(entity, session, resizeComponent, getInteractorRay(session.interactorEntity))) {
        // In Relayout mode the displayed scale never exceeds the start scale on either axis. With
        // a start of 1.0, computed 1.3 shows 1.0 and computed 0.8 shows 0.8. Other modes show the
        // computed scale unchanged.
        val displayScale =
            when (session.resizeMode) {
              ResizeMode.Relayout ->
                  Vector3(
                      minOf(session.dragState.computedScale.x, session.startSnapshot.scale.x),
                      minOf(session.dragState.computedScale.y, session.startSnapshot.scale.y),
                      session.startSnapshot.scale.z)
              else -> session.dragState.computedScale
            }
        entity.setComponent(Scale(displayScale))
        if (useLayerScale) {
          session.panelSceneObject.setScale(displayScale)
        }
        if (session.resizeMode == ResizeMode.Relayout) {
          // Clip effect and handle outset follow the drag only in Relayout mode and are reset in
          // endResize.
          applyRelayoutClipEffect(
              session.relayoutResources, displayScale, session.startSnapshot.scale)
          applyRelayoutHandleOutset(
              entity, session.startSnapshot, session.dragState.computedDimensions)
        }
        updateMeshOverlay(entity, session)
      }
    }
  }

  /**
   * Returns false only when the panel has no Transform. When the ray yields no projection, the
   * previous target is kept but smoothing still runs.
   */
  private fun computeDimensions(
      entity: Entity,
      session: ResizeSession,
      resizeComponent: IsdkPanelResize,
      interactorRay: Ray,
  ): Boolean {
    val (interactorOrigin, interactorDirection) = interactorRay
    // The ray is intersected with the plane fixed at drag start, passing through the start cursor
    // point with the snapshot's normal. Moving the panel mid-drag therefore does not move this
    // plane.
    val projectionPoint =
        Resize.projectRayOntoPlane(
            interactorOrigin,
            interactorDirection,
            session.startSnapshot.startCursorWorldPoint,
            session.startSnapshot.planeNormal)

    val fixedEdgeDimensions = session.startSnapshot.panelDimensionsMeters

    if (projectionPoint != null) {
      val cursorDeltaInWorldSpace = projectionPoint - session.startSnapshot.startCursorWorldPoint

      val transform = entity.tryGetComponent<Transform>() ?: return false
      val pose = transform.transform
      transform.recycle()
      // The world-space cursor delta is rotated by the inverse of the panel's current rotation, so
      // its x and y line up with the panel's own axes.
      val cursorDeltaLocalSpace = pose.inverse().q.rotate(cursorDeltaInWorldSpace)
      val targetDimensions =
          Resize.calculateTargetDimensions(
              cursorDeltaLocalSpace,
              session.corner,
              resizeComponent.resizeSensitivity,
              fixedEdgeDimensions,
              session.startSnapshot.scale,
              resizeComponent.preserveAspectRatio)

      // The aspect ratio comes from the base dimensions, e.g. 1.6 x 0.9 gives about 1.78. It is
      // passed to clamping only when preserveAspectRatio is set.
      val aspectRatio =
          if (resizeComponent.preserveAspectRatio) fixedEdgeDimensions.x / fixedEdgeDimensions.y
          else null
      session.dragState.targetDimensions =
          Resize.clampDimensionsToBounds(
              targetDimensions,
              resizeComponent.minDimensions,
              resizeComponent.maxDimensions,
              aspectRatio,
              fixedEdgeDimensions)
    }

    val now = System.currentTimeMillis()
    // Elapsed time in seconds since the previous update, e.g. 16 ms gives 0.016.
    val deltaTime = (now - session.dragState.lastUpdateTimeMillis) / 1000f
    session.dragState.lastUpdateTimeMillis = now
    session.dragState.computedDimensions =
        Resize.applySmoothingToDimensions(
            session.dragState.targetDimensions,
            session.dragState.computedDimensions,
            deltaTime,
            resizeComponent.smoothingDecayCoefficient)

    // Scale is derived against the base dimensions and keeps the start z scale.
    session.dragState.computedScale =
        Resize.calculateScaleFromDimensions(
            session.dragState.computedDimensions,
            fixedEdgeDimensions,
            session.startSnapshot.scale.z,
            resizeComponent.preserveAspectRatio)
    return true
  }

  /**
   * Removing the session first makes repeated calls no-ops. Feedback plays before the component
   * lookup, so it fires even if the component is gone.
   */
  private fun endResize(entity: Entity) {
    val session = activeResizes[entity] ?: return
    activeResizes.remove(entity)

    IsdkPanelHandleHaptics.playReleaseHapticFeedback(scene.spatialInterface, session.interactorEntity)
    dropAudio?.let { scene.playSound(it) }

    // A component removed during the drag is not written back; the overlay and Relayout effects
    // are still undone.
    entity.tryGetComponent<IsdkPanelResize>()?.let { resizeComponent ->
      resizeComponent.activeResizeCorner = ResizeCornerState.NONE
      entity.setComponent(resizeComponent)
    }

    session.meshOverlay?.destroy()

    // Simple mode keeps the scale already applied during the drag. Relayout turns the final scale
    // into a new pixel size.
    when (session.resizeMode) {
      ResizeMode.Relayout -> {
        resetRelayoutClipEffect(session.relayoutResources)
        resetRelayoutHandleOutset(entity, session.startSnapshot.outset)
        val panelSceneObject =
            (systemManager.findSystem<SceneObjectSystem>().getSceneObject(entity)?.getNow(null)
                as PanelSceneObject?)
                ?: run {
                  Log.w(TAG, "Failed to find PanelSceneObject on resize end.")
                  return
                }
        val finalScale = session.dragState.computedScale
        // Pixel size scales by the ratio of final to start scale, e.g. 1000 px at start 1.0 and
        // final 1.3 becomes 1300 px. toInt truncates the result, and nothing is resized when the
        // snapshot has no pixel size.
        session.startSnapshot.panelDimensionsPixels?.let { originalPixels ->
          val finalWidthPx = originalPixels.width * finalScale.x / session.startSnapshot.scale.x
          val finalHeightPx = originalPixels.height * finalScale.y / session.startSnapshot.scale.y
          panelSceneObject.resize(finalWidthPx.toInt(), finalHeightPx.toInt())
        }
        // The full final scale is written here, replacing the capped display scale used during the
        // drag.
        entity.setComponent(Scale(finalScale))
        if (useLayerScale) {
          session.panelSceneObject.setScale(finalScale)
        }
      }
      ResizeMode.Simple,
      ResizeMode.None -> {}
    }
  }

  /**
   * Loads the translucent overlay material, a quad mesh built with it, and the grab and drop
   * sounds once. Every overlay shares this one material.
   */
  private fun initializeAssets() {
    val resizeOverlayMaterial =
        SceneMaterial.custom(
            "data/shaders/isdk/resize_overlay",
            arrayOf(
                SceneMaterialAttribute(
                    name = "dimensions",
                    type = SceneMaterialDataType.Vector4,
                ),
            ))
    resizeOverlayMaterial.setSortOrder(SortOrder.TRANSLUCENT)
    resizeOverlayMaterial.setBlendMode(BlendMode.TRANSLUCENT)
    resizeCoverMaterial = resizeOverlayMaterial
    resizeCoverMesh = SceneMesh.singleSidedQuad(0.5f, 0.5f, resizeOverlayMaterial)
    grabAudio = SceneAudioAsset.loadLocalFile("data/common/audio/shell_ui_grab.ogg")
    dropAudio = SceneAudioAsset.loadLocalFile("data/common/audio/shell_ui_drop.ogg")
  }

  /**
   * Places a quad offset 1 mm along the panel's rotated -Z axis, matching the panel's rotation and
   * its starting size in meters.
   */
  private fun createMeshOverlay(
      entity: Entity,
      currentWidthMeters: Float,
      currentHeightMeters: Float
  ): SceneObject {
    val transform = getAbsoluteTransform(entity)
    val offset = (transform.q * Vector3(0f, 0f, -1.0f)) * 0.001f
    val overlay =
        SceneObject(
            scene,
            resizeCoverMesh!!,
            "resizeCover_${entity.id}",
            null,
        )
    overlay.setPosition(transform.t + offset)
    overlay.setRotationQuat(transform.q)
    overlay.setScale(Vector3(currentWidthMeters, currentHeightMeters, 1f))
    // Because the material is shared, this attribute holds the size from the most recent write
    // across all overlays.
    resizeCoverMaterial?.setAttribute(
        "dimensions", Vector4(currentWidthMeters, currentHeightMeters, 0f, 0f))
    return overlay
  }

  /**
   * Follows the panel pose each frame and sizes the overlay from the computed scale, not the
   * capped Relayout display scale.
   */
  private fun updateMeshOverlay(entity: Entity, session: ResizeSession) {
    session.meshOverlay?.let { overlay ->
      val transform = getAbsoluteTransform(entity)
      val offset = (transform.q * Vector3(0f, 0f, -1.0f)) * 0.001f
      overlay.setPosition(transform.t + offset)
      overlay.setRotationQuat(transform.q)
      val width = session.startSnapshot.panelDimensionsMeters.x * session.dragState.computedScale.x
      val height = session.startSnapshot.panelDimensionsMeters.y * session.dragState.computedScale.y
      overlay.setScale(Vector3(width, height, 1f))
      resizeCoverMaterial?.setAttribute("dimensions", Vector4(width, height, 0f, 0f))
    }
  }

  private fun isControllerTriggerJustPressed(controller: Controller?): Boolean =
      controller != null && controller.isPressed(TRIGGER_BUTTONS)

  private fun isControllerTriggerPressed(controller: Controller): Boolean =
      controller.isDown(TRIGGER_BUTTONS)

  private fun isControllerInput(interactorEntity: Entity): Boolean {
    val controller = interactorEntity.tryGetComponent<Controller>() ?: return false
    val isController = controller.type == ControllerType.CONTROLLER
    controller.recycle()
    return isController
  }

  /** The interactor aims along its +Z axis from its world position. */
  private fun getInteractorRay(interactorEntity: Entity): Ray {
    val pose = getAbsoluteTransform(interactorEntity)
    return Ray(pose.t, pose.q.rotate(Vector3(0f, 0f, 1f)))
  }

  private fun mapToCornerState(corner: HandleSegmentType): ResizeCornerState =
      when (corner) {
        HandleSegmentType.TOP_LEFT -> ResizeCornerState.TOP_LEFT
        HandleSegmentType.TOP_RIGHT -> ResizeCornerState.TOP_RIGHT
        HandleSegmentType.BOTTOM_LEFT -> ResizeCornerState.BOTTOM_LEFT
        HandleSegmentType.BOTTOM_RIGHT -> ResizeCornerState.BOTTOM_RIGHT
        else -> ResizeCornerState.NONE
      }

  /**
   * Base size from IsdkPanelDimensions, scale from Scale, outset from IsdkPanelGrabHandle and the
   * pixel size of the panel's view, each with a neutral value when missing.
   */
  private fun captureResizeStartSnapshot(
      entity: Entity,
      panelSceneObject: PanelSceneObject,
      planeNormal: Vector3,
      startCursorWorldPoint: Vector3,
  ): ResizeStartSnapshot {
    val scaleComponent = entity.tryGetComponent<Scale>()
    val scale = scaleComponent?.scale ?: Vector3(1f, 1f, 1f)
    scaleComponent?.recycle()
    val panelDimensions = entity.tryGetComponent<IsdkPanelDimensions>()
    val dimensions = panelDimensions?.dimensions ?: Vector2(1f, 1f)
    panelDimensions?.recycle()
    val grabHandle = entity.tryGetComponent<IsdkPanelGrabHandle>()
    val outset = grabHandle?.outset ?: Vector4(0f, 0f, 0f, 0f)
    grabHandle?.recycle()
    val pixels =
        panelSceneObject.rootView?.let { view ->
          if (view.width > 0 && view.height > 0) PanelDimensionsPixels(view.width, view.height)
          else null
        }
    return ResizeStartSnapshot(
        scale = scale,
        panelDimensionsMeters = dimensions,
        panelDimensionsPixels = pixels,
        outset = outset,
        planeNormal = planeNormal,
        startCursorWorldPoint = startCursorWorldPoint,
    )
  }

  /** Only a Relayout resize of a panel drawn on a compositor layer needs these. */
  private fun captureRelayoutResources(
      resizeComponent: IsdkPanelResize,
      panelSceneObject: PanelSceneObject,
  ): RelayoutRenderingResources? {
    if (resizeComponent.resizeMode != ResizeMode.Relayout) {
      return null
    }
    val layer = panelSceneObject.layer ?: return null
    val material = panelSceneObject.materials?.firstOrNull() ?: return null
    return RelayoutRenderingResources(layer, material, panelSceneObject.stereoMode)
  }

  /**
   * While a Relayout drag shrinks the panel, the layer shows only the part of the content that
   * will fit after the relayout, from its top-left corner, instead of squeezing all of it: the
   * clip covers displayScale / startScale of each eye's view.
   */
  private fun applyRelayoutClipEffect(
      resources: RelayoutRenderingResources?,
      displayScale: Vector3,
      startScale: Vector3,
  ) {
    resources ?: return
    setLayerClip(
        resources,
        (displayScale.x / startScale.x).coerceIn(0f, 1f),
        (displayScale.y / startScale.y).coerceIn(0f, 1f))
  }

  private fun resetRelayoutClipEffect(resources: RelayoutRenderingResources?) {
    resources ?: return
    setLayerClip(resources, 1f, 1f)
  }

  private fun setLayerClip(resources: RelayoutRenderingResources, fractionU: Float, fractionV: Float) {
    val stereoMode = resources.stereoMode
    val maxU = stereoMode.viewScaleX * fractionU
    val maxV = stereoMode.viewScaleY * fractionV
    resources.layer.setClip(
        0f,
        0f,
        maxU,
        maxV,
        stereoMode.view2OffsetX,
        stereoMode.view2OffsetY,
        stereoMode.view2OffsetX + maxU,
        stereoMode.view2OffsetY + maxV)
  }

  /**
   * While a Relayout drag grows the panel beyond its start size, the panel itself keeps its start
   * scale, so the handle's outset (left, top, right, bottom) grows instead to follow the cursor.
   */
  private fun applyRelayoutHandleOutset(
      entity: Entity,
      startSnapshot: ResizeStartSnapshot,
      computedDimensions: Vector2,
  ) {
    val grabHandle = entity.tryGetComponent<IsdkPanelGrabHandle>() ?: return
    val startWidth = startSnapshot.panelDimensionsMeters.x * startSnapshot.scale.x
    val startHeight = startSnapshot.panelDimensionsMeters.y * startSnapshot.scale.y
    val extraX = ((computedDimensions.x - startWidth) / 2f).coerceAtLeast(0f)
    val extraY = ((computedDimensions.y - startHeight) / 2f).coerceAtLeast(0f)
    val outset = startSnapshot.outset
    grabHandle.outset =
        Vector4(outset.x + extraX, outset.y + extraY, outset.z + extraX, outset.w + extraY)
    entity.setComponent(grabHandle)
  }

  private fun resetRelayoutHandleOutset(entity: Entity, outset: Vector4) {
    val grabHandle = entity.tryGetComponent<IsdkPanelGrabHandle>() ?: return
    grabHandle.outset = outset
    entity.setComponent(grabHandle)
  }

  companion object {
    private const val TAG = "IsdkResizeSystem"

    private val TRIGGER_BUTTONS = ButtonBits.ButtonTriggerL or ButtonBits.ButtonTriggerR

    /**
     * Scoped logger used for the cropped-panel Relayout warning.
     */
    private val logger =
        SpatialLogger.scoped(SpatialLogger.Category.PANEL, "IsdkResizeSystem")
  }
}
