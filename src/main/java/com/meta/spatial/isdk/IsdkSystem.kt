package com.meta.spatial.isdk

import android.os.Build
import com.meta.spatial.core.CachedQuery
import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityContext
import com.meta.spatial.core.Hand
import com.meta.spatial.core.Query
import com.meta.spatial.core.SpatialSDKInternalTestingAPI
import com.meta.spatial.core.SystemBase
import com.meta.spatial.core.SystemDependencies
import com.meta.spatial.core.TraceUtils
import com.meta.spatial.core.Vector3
import com.meta.spatial.runtime.ButtonBits
import com.meta.spatial.runtime.PanelSceneObject
import com.meta.spatial.runtime.PointerEvent
import com.meta.spatial.runtime.PointerEventType
import com.meta.spatial.runtime.SemanticType
import com.meta.spatial.toolkit.Controller
import com.meta.spatial.toolkit.GrabbableFollowableSystem
import com.meta.spatial.toolkit.GrabbableSystem
import com.meta.spatial.toolkit.Panel
import com.meta.spatial.toolkit.Scale
import com.meta.spatial.toolkit.SceneObjectSystem
import com.meta.spatial.toolkit.Transform
import com.meta.spatial.toolkit.getAbsoluteTransform
import java.util.concurrent.atomic.AtomicLong

/**
 * Build type name treated as retail. Being private, only this file can use it.
 */
private const val RETAIL_BUILD_TYPE = "user"

/**
 * ISDK (Interaction SDK) integration system that bridges the scene with native input and
 * interaction handling.
 *
 * This system manages the lifecycle of the ISDK and provides functionality for:
 * - Processing controller and hand tracking input
 * - Managing panel interactions and pointer events
 * - Tracking grabbed entities
 * - Providing observer-based event notification
 * - Tracking controller and entity usage states
 *
 * @param api The native API interface for ISDK operations
 */
class IsdkSystem(val api: IsdkSystemNativeApi = IsdkSystemNativeApi()) : SystemBase() {
  private lateinit var sceneObjectSystem: SceneObjectSystem
  private var lastTimeMillis: Long = 0

  private var pointerDistance: Float = 5.0f

  /** Tracks how a controller is being used (hover, select, scroll) */
  private data class ControllerUseInfo(
      var hoverCount: Int = 0, // Number of active hovers
      var selectCount: Int = 0, // Number of active selections
      var scrollCount: Int = 0, // Number of active scrolls
  )

  /** Distance in meters for scene pointer interactions */
  var scenePointerDistance: Float
    get() = pointerDistance
    set(value) {
      // Zero, negative values and NaN are rejected with IllegalArgumentException.
      require(value > 0) { "Scene pointer distance must be positive" }
      pointerDistance = value
      if (isInitialized()) {
        // Before initialization the value is only stored; the init block applies it.
        api.setScenePointerDistance(pointerDistance)
      }
    }

  var debugToolsEnabled = false
    set(value) {
      field = value
      if (isInitialized()) {
        api.enableDebugTools(value)
      }
    }

  @Deprecated(
      "This method is deprecated and will be removed in a future release. Use debugToolsEnabled field instead."
  )
  fun enableDebugTools(enable: Boolean) {
    debugToolsEnabled = enable
  }

  var transformersEnabled = true
    set(value) {
      field = value
      if (isInitialized()) {
        api.enableTransformers(value)
      }
    }

  // External override of whether isdkSystem is active
  var active = true
    set(value) {
      field = value
      // Only toggles cursor input if the default cursor system is registered; otherwise nothing
      // else happens.
      systemManager.tryFindSystem(IsdkDefaultCursorSystem::class)?.enableInput(value)
    }

  fun setPanelCollisionPriority(entity: Entity, priority: Float) {
    api.setPanelCollisionPriority(entity.id, priority)
  }

  private val controllerUseCountMap = mutableMapOf<Entity, ControllerUseInfo>()
  private val grabEntityCountMap = mutableMapOf<Entity, Int>()
  private val observers = mutableListOf<(PointerEvent) -> Unit>()
  private val externalControllerInputHandlers = mutableListOf<ExternalControllerInputHandler>()

  private data class ObserverEntry(val id: Long, val observer: (PointerEvent) -> Unit)

  data class InteractableObserverHandle(val id: Long, val entityId: Long)

  private val interactableObserverMap = mutableMapOf<Long, MutableList<ObserverEntry>>()
  private val observerIdCounter = AtomicLong(0)

  private var panelSegmentTypeDecoratorId: Long? = null

  // Tracks Panel Handle hovers as (entity id, source id) so the events that follow on the handle
  // can be suppressed until the matching Unhover.
  private val panelHandleHoverTracking = mutableSetOf<Pair<Long, Long>>()

  private var activeControllerQuery: CachedQuery? = null

  @SpatialSDKInternalTestingAPI
  @Volatile
  var tickDiagnosticSnapshot: IsdkTickDiagnosticSnapshot = IsdkTickDiagnosticSnapshot()
    private set

  /**
   * Diagnostics are off on "user" builds, where tickDiagnosticSnapshot keeps its default.
   */
  private val tickDiagnosticsEnabled = Build.TYPE != RETAIL_BUILD_TYPE

  private fun isInitialized(): Boolean = this::sceneObjectSystem.isInitialized

  private inline fun recordTickDiagnostic(
      crossinline snapshot: () -> IsdkTickDiagnosticSnapshot
  ) {
    if (tickDiagnosticsEnabled) {
      tickDiagnosticSnapshot = snapshot()
    }
  }

  /**
   * Main update loop for the ISDK system. Called every frame to:
   * - Initialize ISDK on first run
   * - Update panel data
   * - Process input events
   * - Dispatch pointer events to observers
   * - Handle controller state changes
   */
  override fun execute() {
    // Derived from the last published snapshot, so it only advances while diagnostics are enabled;
    // on "user" builds the snapshot is never replaced and every tick computes sequence 1.
    val sequence =
        tickDiagnosticSnapshot.sequence + 1L
    // Returning here also skips initialization, so setters called while inactive only store their
    // values; the init block pushes them once the system becomes active.
    if (!active) {
      recordTickDiagnostic {
        IsdkTickDiagnosticSnapshot(
            sequence = sequence,
            status = IsdkTickDiagnosticStatus.INACTIVE,
            active = false,
            initialized = isInitialized(),
        )
      }
      return
    }
    if (!isInitialized()) {
      TraceUtils.traced("Initialize") {
        // Assigning this field is what makes isInitialized() true, so this block runs at most once
        // per system instance.
        sceneObjectSystem = systemManager.findSystem()
        // Remove the toolkit grab systems
        systemManager.unregisterSystem(GrabbableSystem::class)
        systemManager.unregisterSystem(GrabbableFollowableSystem::class)
        api.init(scene.handle)
        // The setters skip native calls until initialization, so the stored values are applied
        // here.
        api.enableDebugTools(debugToolsEnabled)
        api.enableTransformers(transformersEnabled)
        api.setScenePointerDistance(pointerDistance)
      }
    }
    val externalControllerInputHandlerCount = externalControllerInputHandlers.size
    // A single handler reporting its controllers in use skips the whole tick: no panel update, no
    // native tick, no events, no no-intersection input. lastTimeMillis is not advanced, so the
    // next delta spans the skipped frames.
    if (externalControllerInputHandlers.any { externalHandler -> externalHandler.areControllersInUse() }) {
      recordTickDiagnostic {
        IsdkTickDiagnosticSnapshot(
            sequence = sequence,
            status = IsdkTickDiagnosticStatus.CONTROLLERS_IN_USE,
            active = true,
            initialized = true,
            externalControllerInputHandlerCount = externalControllerInputHandlerCount,
            controllersInUse = true,
        )
      }
      // This return also skips the no-intersection input at the end of execute().
      return
    }

    // Without a data model the tick is skipped, and lastTimeMillis is left unchanged as well.
    val dataModel =
        EntityContext.getDataModel()
            ?: run {
              recordTickDiagnostic {
                IsdkTickDiagnosticSnapshot(
                    sequence = sequence,
                    status = IsdkTickDiagnosticStatus.DATA_MODEL_UNAVAILABLE,
                    active = true,
                    initialized = true,
                    externalControllerInputHandlerCount = externalControllerInputHandlerCount,
                    controllersInUse = false,
                    ticked = false,
                )
              }
              return
            }
    val nowMillis = System.currentTimeMillis()
    // Zero marks the first tick; backing off 1 ms gives a first delta of 0.001 s instead of zero.
    if (lastTimeMillis == 0L) {
      lastTimeMillis = nowMillis - 1
    }
    // Wall-clock time in seconds, e.g. nowMillis 1500 gives 1.5.
    val frameTime = (nowMillis * 1E-3)
    // Seconds since the last completed tick, e.g. 1016 - 1000 ms gives 0.016.
    val deltaTime = ((nowMillis - lastTimeMillis) * 1E-3)
    lastTimeMillis = nowMillis
    // Panel geometry is pushed before the native tick so this frame's hit tests see current
    // panels.
    TraceUtils.traced<Unit>("updatePanelData") { updatePanelData() }
    val events: Array<PointerEvent?>? =
        TraceUtils.traced("api.tick()") { api.tick(dataModel.handle, deltaTime, frameTime) }
    recordTickDiagnostic {
      IsdkTickDiagnosticSnapshot(
          sequence = sequence,
          status = IsdkTickDiagnosticStatus.TICKED,
          active = true,
          initialized = true,
          externalControllerInputHandlerCount = externalControllerInputHandlerCount,
          controllersInUse = false,
          ticked = true,
          eventCount = events?.size ?: 0,
      )
    }

    // emit input events to ECS
    TraceUtils.traced("emitPointerEvents") {
      // Events are expected to be non-null; a null element throws here.
      events?.forEach { pointerEvent: PointerEvent? ->
        pointerEvent!!

        // The default instance is not in the map until it is stored at the end of this step. The
        // select count is captured before the update so emitInputEvents can detect press and
        // release transitions.
        val controllerInfo =
            controllerUseCountMap.getOrDefault(pointerEvent.source, ControllerUseInfo())
        val previousSelectCount = controllerInfo.selectCount

        if (pointerEvent.type == PointerEventType.Hover.id) {
          controllerInfo.hoverCount++
        } else if (pointerEvent.type == PointerEventType.Unhover.id) {
          controllerInfo.hoverCount--
        } else if (pointerEvent.type == PointerEventType.Select.id) {
          // Scroll selections are counted apart from regular selections, so a scroll never
          // produces a synthesized trigger press.
          if (pointerEvent.semanticType == SemanticType.Scroll.id) {
            controllerInfo.scrollCount++
          } else {
            controllerInfo.selectCount++
          }
        } else if (pointerEvent.type == PointerEventType.Unselect.id) {
          if (pointerEvent.semanticType == SemanticType.Scroll.id) {
            controllerInfo.scrollCount--
          } else {
            controllerInfo.selectCount--
          }
        }
        controllerUseCountMap[pointerEvent.source] = controllerInfo

        // Keep track of grabbed entities
        if (pointerEvent.semanticType == SemanticType.Grab.id) {
          if (pointerEvent.type == PointerEventType.Select.id) {
            if (pointerEvent.hitInfo.entity != null) {
              grabEntityCountMap[pointerEvent.hitInfo.entity] =
                  grabEntityCountMap.getOrDefault(pointerEvent.hitInfo.entity, 0) + 1
            }
          } else if (pointerEvent.type == PointerEventType.Unselect.id) {
            if (pointerEvent.hitInfo.entity != null) {
              grabEntityCountMap[pointerEvent.hitInfo.entity] =
                  grabEntityCountMap.getOrDefault(pointerEvent.hitInfo.entity, 0) - 1
            }
          }
          // prune no longer grabbed entities
          grabEntityCountMap.entries.removeIf { entry -> entry.value <= 0 }
        }

        // Events without a hit entity still update the counts above but reach neither observers
        // nor scene objects.
        if (pointerEvent.hitInfo.entity != null) {
          emitInputEvents(pointerEvent, previousSelectCount, controllerInfo.selectCount)
        }
      }
    }

    // Report selecting or scrolling controllers to external controller input handlers
    for (source in controllerUseCountMap.keys) {
      val controllerInfo = controllerUseCountMap.getOrDefault(source, ControllerUseInfo())
      if (controllerInfo.selectCount > 0 || controllerInfo.scrollCount > 0) {
        externalControllerInputHandlers.forEach { controllerInputHandler ->
          controllerInputHandler.setControllerInputResult(source, true)
        }
      }
    }

    TraceUtils.traced("emitNoIntersectionInput") {
        // Emit no intersection input event for all active controllers not being hovered or selected
        for(controllerEntity in getOrCreateActiveControllerQuery().get()) {
            val controller = controllerEntity.tryGetComponent<Controller>()
            val controllerInfo = controllerUseCountMap.getOrDefault(controllerEntity, ControllerUseInfo())
            // Only hover and select counts are checked; a controller that is only scrolling still
            // receives no-intersection input.
            if (controller != null && (controllerInfo.hoverCount == 0 && controllerInfo.selectCount == 0)) {
                val buttonState = controller.buttonState
                val changedButtons = controller.changedButtons
                scene.onNoIntersectionInput(controllerEntity, changedButtons, buttonState)
                controller.recycle()
            }
        }
    }
  }

  /**
   * Created lazily on first use and reused on later ticks; destroy() disposes it and clears the
   * cache.
   */
  private fun getOrCreateActiveControllerQuery(): CachedQuery {
    return activeControllerQuery
        ?: CachedQuery.create {
              where { has(Controller.id) }
                  .filter {
                    isLocal()
                        .and(
                            by(Controller.isActiveData).isEqualTo(true),
                        )
                  }
            }
            .also { activeControllerQuery = it }
  }

  /**
   * Called when an entity is deleted from the scene. Cleans up any ISDK-specific resources
   * associated with the entity.
   */
  override fun delete(entity: Entity) {
    // Drops the entity's observers and handle-hover keys so none of them outlive the entity.
    interactableObserverMap.remove(entity.id)
    panelHandleHoverTracking.removeAll { (entityId, _) -> entityId == entity.id }
  }

  /**
   * Emits pointer events to the appropriate scene objects and input handlers.
   *
   * @param pointerEvent The pointer event to emit
   * @param oldSelectCount Previous selection count for the controller
   * @param newSelectCount Current selection count for the controller
   */
  private fun emitInputEvents(
      pointerEvent: PointerEvent,
      oldSelectCount: Int,
      newSelectCount: Int,
  ) {
    // notify observers before the event is dispatched to the scene object
    notifyObservers(pointerEvent)

    val entity = pointerEvent.hitInfo.entity!!
    // If the scene object is not available yet, the event is not delivered to it, although
    // observers have already seen it.
    val sceneObject = sceneObjectSystem.getSceneObject(entity)?.getNow(null)
    if (sceneObject != null && !shouldSkipPanelHandleEvent(pointerEvent)) {
      sceneObject.onPointerEvent(
          pointerEvent.hitInfo,
          pointerEvent.type,
          pointerEvent.source,
          pointerEvent.scrollInfo,
          pointerEvent.semanticType,
      )
      val controller = pointerEvent.source.tryGetComponent<Controller>()
      if (controller != null) {
        var buttonState = controller.buttonState
        var changedButtons = controller.changedButtons
        // A selection that comes without any controller button input is reported as a trigger
        // press of the pointer's hand.
        if (buttonState == 0 && changedButtons == 0 && (oldSelectCount > 0 || newSelectCount > 0)) {
          val triggerButton =
              when (getHandForPointerEvent(pointerEvent)) {
                Hand.LEFT -> ButtonBits.ButtonTriggerL
                Hand.RIGHT -> ButtonBits.ButtonTriggerR
                else -> 0
              }
          if (oldSelectCount == 0 && newSelectCount > 0) {
            buttonState = triggerButton
            changedButtons = buttonState
          } else if (oldSelectCount > 0 && newSelectCount == 0) {
            changedButtons = triggerButton
          } else if (oldSelectCount > 0 && newSelectCount > 0) {
            buttonState = triggerButton
          }
        }
        scene.onInput(pointerEvent.hitInfo, pointerEvent.source, changedButtons, buttonState)
        controller.recycle()
      }
    }
  }

  /**
   * Registers an observer to receive all pointer events from the system.
   *
   * @param observer Function to be called when pointer events occur
   */
  fun registerObserver(observer: (PointerEvent) -> Unit) {
    // Duplicates are allowed; the same observer added twice is called twice per event.
    observers.add(observer)
  }

  /**
   * Unregisters a previously registered pointer event observer.
   *
   * @param observer The observer function to remove
   */
  fun unregisterObserver(observer: (PointerEvent) -> Unit) {
    // Removes only the first matching registration.
    observers.remove(observer)
  }

  /**
   * Notifies all registered observers of a pointer event.
   *
   * @param pointerEvent The pointer event to dispatch to observers
   */
  fun notifyObservers(pointerEvent: PointerEvent) {
    // Global observers run before the per-entity observers of the hit entity.
    observers.forEach { it(pointerEvent) }
    pointerEvent.hitInfo.entity?.let { entity ->
      interactableObserverMap[entity.id]?.forEach { entry -> entry.observer(pointerEvent) }
    }
  }

  /**
   * Registers an observer for a specific entity.
   *
   * @param entity The entity to observe
   * @param observer Function to be called when pointer events occur on the entity
   */
  fun registerInteractableObserver(
      entity: Entity,
      observer: (PointerEvent) -> Unit,
  ): InteractableObserverHandle {
    // Ids start at 1 and are unique across all entities; the handle carries the entity id so
    // removal can find the right list.
    val observerId = observerIdCounter.incrementAndGet()
    interactableObserverMap
        .getOrPut(entity.id) { mutableListOf() }
        .add(ObserverEntry(observerId, observer))
    return InteractableObserverHandle(observerId, entity.id)
  }

  /**
   * Unregisters a previously registered interactable observer.
   *
   * @param handle The handle of the observer to remove
   */
  fun unregisterInteractableObserver(handle: InteractableObserverHandle) {
    // An unknown handle is a no-op; a list emptied this way stays in the map.
    interactableObserverMap[handle.entityId]?.removeIf { it.id == handle.id }
  }

  /**
   * Registers an external controller input handler. While any registered handler reports its
   * controllers in use, the system skips input processing.
   *
   * @param handler The external controller input handler to register
   */
  fun registerExternalControllerInputHandler(handler: ExternalControllerInputHandler) {
    externalControllerInputHandlers.add(handler)
  }

  /**
   * Unregisters a previously registered external controller input handler.
   *
   * @param handler The external controller input handler to remove
   */
  fun unregisterExternalControllerInputHandler(handler: ExternalControllerInputHandler) {
    // Unlike unregisterObserver, this removes every equal registration.
    externalControllerInputHandlers.removeIf { externalHandler -> externalHandler == handler }
  }

  /**
   * Clears all interactable observers for a specific entity.
   *
   * @param entity The entity whose observers should be cleared
   */
  fun clearInteractableObservers(entity: Entity) {
    interactableObserverMap.remove(entity.id)
  }

  override fun getDependencies(): SystemDependencies {
    return SystemDependencies()
  }

  /** Helper function for intent to query the hand of a pointer event. */
  fun getHandForPointerEvent(pointerEvent: PointerEvent): Hand? {
    val pointerType = pointerEvent.getPointerType()
    // Left is checked first, so a pointer type with both hand bits set reports LEFT.
    if (pointerType and PointerTypeBits.LEFT == PointerTypeBits.LEFT) {
      return Hand.LEFT
    } else if (pointerType and PointerTypeBits.RIGHT == PointerTypeBits.RIGHT) {
      return Hand.RIGHT
    }

    return null
  }

  fun getInteractionEventSourceBehavior(
      pointerEvent: PointerEvent
  ): InteractionEventSourceBehavior? {
    val pointerType = pointerEvent.getPointerType()
    // The first matching behavior in this order wins when several bits are set.
    if (pointerType and PointerTypeBits.COLLIDER_HOVER_CONTACT_ACTUATE ==
        PointerTypeBits.COLLIDER_HOVER_CONTACT_ACTUATE) {
      return InteractionEventSourceBehavior.COLLIDER_HOVER_CONTACT_ACTUATE
    } else if (pointerType and PointerTypeBits.COLLIDER_HOVER_SIGNAL_ACTUATE ==
        PointerTypeBits.COLLIDER_HOVER_SIGNAL_ACTUATE) {
      return InteractionEventSourceBehavior.COLLIDER_HOVER_SIGNAL_ACTUATE
    } else if (pointerType and PointerTypeBits.FAR_FIELD_HOVER_SIGNAL_ACTUATE ==
        PointerTypeBits.FAR_FIELD_HOVER_SIGNAL_ACTUATE) {
      return InteractionEventSourceBehavior.FAR_FIELD_HOVER_SIGNAL_ACTUATE
    } else if (pointerType and PointerTypeBits.SIGNAL_HOVER_SIGNAL_ACTUATE ==
        PointerTypeBits.SIGNAL_HOVER_SIGNAL_ACTUATE) {
      return InteractionEventSourceBehavior.SIGNAL_HOVER_SIGNAL_ACTUATE
    } else if (pointerType and PointerTypeBits.IMPLICIT_HOVER_SIGNAL_ACTUATE ==
        PointerTypeBits.IMPLICIT_HOVER_SIGNAL_ACTUATE) {
      return InteractionEventSourceBehavior.IMPLICIT_HOVER_SIGNAL_ACTUATE
    }

    return null
  }

  /**
   * Gets the unique ID for a pointer event decorator.
   *
   * @param decoratorName Name of the decorator to retrieve
   * @return Decorator ID
   * @throws RuntimeException if ISDK is not initialized
   */
  fun getEventDecoratorId(decoratorName: String): Long {
    // Valid only after an execute() call that got past the inactive check.
    if (!isInitialized()) {
      throw RuntimeException(
          "ISDK System is not initialized. Must have had execute() called at least once."
      )
    }
    return api.getEventDecoratorId(decoratorName)
  }

  /**
   * Gets a long value from a pointer event decorator.
   *
   * @param pointerEvent The pointer event to query
   * @param decoratorId ID of the decorator to retrieve
   * @return Decorator value if available, null otherwise
   */
  fun getEventDecoratorValueLong(pointerEvent: PointerEvent, decoratorId: Long): Long? {
    // Unlike getEventDecoratorId, this does not check initialization.
    return api.getEventDecoratorValueLong(pointerEvent.getEventId(), decoratorId)
  }

  /**
   * Determines whether a pointer event on a Panel Handle should be kept from the scene object.
   *
   * A Hover that carries the panelSegmentType decorator starts tracking the pair of hit entity and
   * pointer source; the events of that pair are skipped until its Unhover. Other events are
   * skipped when they carry the decorator themselves.
   *
   * @param pointerEvent The pointer event to check
   * @return true if the event should be skipped, false if it should be handled
   */
  private fun shouldSkipPanelHandleEvent(pointerEvent: PointerEvent): Boolean {
    val hitEntity: Entity = pointerEvent.hitInfo.entity ?: return false
    val entityId = hitEntity.id
    val sourceId = pointerEvent.source.id
    val key = Pair(entityId, sourceId)

    val isPanelHandle = hasPanelSegmentTypeDecorator(pointerEvent)

    // A Hover carrying the decorator is skipped and starts tracking. Unhover returns whether the
    // key was tracked, so only a tracked handle's Unhover is skipped, and that Unhover also stops
    // the tracking. Any other event is skipped if it carries the decorator or its pair is still
    // tracked.
    return when {
      pointerEvent.type == PointerEventType.Hover.id -> {
        if (isPanelHandle) {
          panelHandleHoverTracking.add(key)
          true
        } else {
          false
        }
      }
      pointerEvent.type == PointerEventType.Unhover.id -> {
        panelHandleHoverTracking.remove(key)
      }
      else -> {
        isPanelHandle || key in panelHandleHoverTracking
      }
    }
  }

  private fun hasPanelSegmentTypeDecorator(pointerEvent: PointerEvent): Boolean {
    // The id is looked up once and cached; destroy() clears it so it is fetched again.
    if (panelSegmentTypeDecoratorId == null) {
      panelSegmentTypeDecoratorId = api.getEventDecoratorId("panelSegmentType")
    }

    val decoratorId = panelSegmentTypeDecoratorId
    return decoratorId?.let {
      api.getEventDecoratorValueLong(pointerEvent.getEventId(), it) != null
    } ?: false
  }

  /**
   * Updates the ISDK properties of panel scene objects whose panel, panel dimensions, curvature,
   * transform or scale changed.
   */
  private fun updatePanelData() {
    for (panel in
        Query.where {
                has(Panel.id)
                    .and(
                        changed(Panel.id)
                            .or(changed(IsdkPanelDimensions.id))
                            .or(changed(IsdkCurvedPanel.id))
                            .or(changed(Transform.id))
                            .or(changed(Scale.id))
                    )
              }
            .eval()) {
      val sceneObject = sceneObjectSystem.getSceneObject(panel)
      // A scene object still loading is handed over once it completes, as this query selects the
      // panel in this pass only.
      if (sceneObject?.isDone == false) {
        sceneObject.thenAccept { updateIsdkComponentProperties(it as PanelSceneObject, panel) }
        continue
      }
      sceneObject?.getNow(null)?.let {
        // The cast requires a panel entity's scene object to be a PanelSceneObject; any other type
        // throws.
        updateIsdkComponentProperties(it as PanelSceneObject, panel)
      }
    }
  }

  /**
   * Hands a panel's geometry to the interaction engine: its world pose, the size and offset of its
   * IsdkPanelDimensions, its Scale, and the field of view of IsdkCurvedPanel when it is curved. A
   * panel without IsdkPanelDimensions has no interactable rectangle yet and is skipped.
   */
  private fun updateIsdkComponentProperties(panelSceneObject: PanelSceneObject, entity: Entity) {
    val panelDimensions = entity.tryGetComponent<IsdkPanelDimensions>() ?: return
    val dimensions = panelDimensions.dimensions
    val localOffset = panelDimensions.localOffset
    panelDimensions.recycle()
    val scaleComponent = entity.tryGetComponent<Scale>()
    val scale = scaleComponent?.scale ?: Vector3(1f, 1f, 1f)
    scaleComponent?.recycle()
    val curvedPanel = entity.tryGetComponent<IsdkCurvedPanel>()
    val fieldOfView = curvedPanel?.fieldOfView ?: 0f
    curvedPanel?.recycle()
    api.updatePanel(
        entity.id,
        panelSceneObject.handle,
        getAbsoluteTransform(entity),
        dimensions,
        localOffset,
        scale,
        fieldOfView,
    )
  }

  /**
   * Destroys the ISDK system and cleans up native resources.
   *
   * This method:
   * - Destroys the native ISDK interface if initialized
   * - Clears the panel segment type decorator cache
   * - Disposes the active controller query
   * - Calls the parent destroy method
   */
  override fun destroy() {
    if (isInitialized()) {
      // Native teardown runs only if init ran; local caches are cleared either way.
      api.destroy()
    }
    panelSegmentTypeDecoratorId = null
    activeControllerQuery?.dispose()
    activeControllerQuery = null
    super.destroy()
  }

  /**
   * Bits of a pointer type: the hand bits come first, followed by one bit per interaction event
   * source behavior.
   */
  internal object PointerTypeBits {
    const val CURSOR_DISABLED = 65536
    const val LEFT = 1
    const val RIGHT = 2
    /**
     * The behavior bits start above the two hand bits: ordinal 0 gives 4, ordinal 1 gives 8, and
     * so on.
     */
    val COLLIDER_HOVER_CONTACT_ACTUATE =
        4 shl InteractionEventSourceBehavior.COLLIDER_HOVER_CONTACT_ACTUATE.ordinal
    val COLLIDER_HOVER_SIGNAL_ACTUATE =
        4 shl InteractionEventSourceBehavior.COLLIDER_HOVER_SIGNAL_ACTUATE.ordinal
    val FAR_FIELD_HOVER_SIGNAL_ACTUATE =
        4 shl InteractionEventSourceBehavior.FAR_FIELD_HOVER_SIGNAL_ACTUATE.ordinal
    val SIGNAL_HOVER_SIGNAL_ACTUATE =
        4 shl InteractionEventSourceBehavior.SIGNAL_HOVER_SIGNAL_ACTUATE.ordinal
    val IMPLICIT_HOVER_SIGNAL_ACTUATE =
        4 shl InteractionEventSourceBehavior.IMPLICIT_HOVER_SIGNAL_ACTUATE.ordinal
  }
}
