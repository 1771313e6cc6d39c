// Stands in for the interaction engine (the native library MetaSpatialSDKIsdk) behind
// com.meta.spatial.isdk.IsdkSystemNativeApi, under Robolectric. It keeps the panel rectangles that
// IsdkSystem hands over and, each tick, casts a ray from every active local controller along its +Z
// against them: Hover/Unhover when a ray enters or leaves a panel, Move while it stays, Select and
// Unselect on the trigger, and on the grip a grab (semantic Grab) that sets IsdkGrabbable.grabState
// and carries the panel's Transform with the controller while held. Panel handles are not modelled,
// so no event carries a decorator.
package isdk

import com.meta.spatial.core.DataModel
import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityContext
import com.meta.spatial.core.Pose
import com.meta.spatial.core.Quaternion
import com.meta.spatial.core.Query
import com.meta.spatial.core.Vector2
import com.meta.spatial.core.Vector3
import com.meta.spatial.isdk.IsdkGrabState
import com.meta.spatial.isdk.IsdkGrabbable
import com.meta.spatial.isdk.IsdkSystemNativeApi
import com.meta.spatial.runtime.ButtonBits
import com.meta.spatial.runtime.HitInfo
import com.meta.spatial.runtime.PointerEvent
import com.meta.spatial.runtime.PointerEventType
import com.meta.spatial.runtime.SemanticType
import com.meta.spatial.toolkit.AvatarAttachment
import com.meta.spatial.toolkit.Controller
import com.meta.spatial.toolkit.Panel
import com.meta.spatial.toolkit.Transform
import kotlin.math.abs
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(IsdkSystemNativeApi::class)
class ShadowIsdkSystemNativeApi {

  private class PanelRect(
      val sceneObjectHandle: Long,
      var pose: Pose,
      val width: Float,
      val height: Float,
      val offsetX: Float,
      val offsetY: Float,
      val scale: Vector3,
  )

  private class Hit(val panelId: Long, val distance: Float, val point: Vector3, val normal: Vector3, val uv: Vector2)

  /** What one controller is doing: the panel it points at, and whether it selects or grabs it. */
  private class Source {
    var panelId: Long? = null
    var lastHit: Hit? = null
    var selecting = false
    var grabOffset: Pose? = null
    var buttons = 0
  }

  private val panels = LinkedHashMap<Long, PanelRect>()
  private val sources = HashMap<Long, Source>()
  private var pointerDistance = 5f
  private var transformersEnabled = true
  private var nextEventId = 1L

  @Implementation
  fun nativeInit(sceneHandle: Long): Long = nextInstance++

  @Implementation
  fun nativeDestroy(handle: Long) {
    panels.clear()
    sources.clear()
  }

  @Implementation fun nativeEnableDebugTools(handle: Long, enable: Boolean) {}

  @Implementation
  fun nativeEnableTransformers(handle: Long, enable: Boolean) {
    transformersEnabled = enable
  }

  @Implementation
  fun nativeSetScenePointerDistance(handle: Long, distance: Float) {
    pointerDistance = distance
  }

  /**
   * The priority is dropped in this stub. When several panels lie on a ray, tickSource takes the
   * nearest within the pointer distance, whatever priorities were set. The native library has this
   * call so that panels can be ranked by priority.
   */
  @Implementation fun nativeSetPanelCollisionPriority(handle: Long, entityId: Long, priority: Float) {}

  @Implementation
  fun nativeGetEventDecoratorId(handle: Long, decoratorName: String): Long =
      DECORATORS.indexOf(decoratorName).toLong() + 1

  @Implementation
  fun nativeGetEventDecoratorValueLong(handle: Long, eventId: Long, decoratorId: Long): Long? = null

  @Implementation
  fun nativeUpdatePanel(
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
  ) {
    panels[entityId] =
        PanelRect(
            sceneObjectHandle,
            Pose(Vector3(px, py, pz), Quaternion(qw, qx, qy, qz)),
            width,
            height,
            offsetX,
            offsetY,
            Vector3(scaleX, scaleY, scaleZ),
        )
  }

  @Implementation
  fun nativeTick(
      handle: Long,
      dataModelHandle: Long,
      deltaTime: Double,
      frameTime: Double,
  ): Array<PointerEvent?>? {
    val dm = EntityContext.getDataModel() ?: return emptyArray()
    panels.keys.removeIf { id -> dm.willBeDeleted(id) || !Entity(dm, id).hasComponent<Panel>() }
    val events = mutableListOf<PointerEvent>()
    val seen = HashSet<Long>()
    for (entity in Query.where { has(Controller.id, Transform.id) }.eval(dm).toList()) {
      if (!entity.isLocal()) continue
      val controller = entity.getComponent<Controller>()
      val active = controller.isActive
      val buttons = controller.buttonState
      controller.recycle()
      if (!active) continue
      seen.add(entity.id)
      val transform = entity.getComponent<Transform>()
      val pose = transform.transform
      transform.recycle()
      tickSource(dm, entity, pose, buttons, events)
    }
    // Controllers that went inactive let go of what they held.
    for (id in sources.keys.filter { it !in seen }) {
      val source = sources.remove(id)!!
      val entity = Entity(dm, id)
      val panelId = source.panelId ?: continue
      val hit = source.lastHit ?: continue
      if (panelId !in panels) continue
      if (source.grabOffset != null) {
        setGrabState(Entity(dm, panelId), IsdkGrabState.NotGrabbed)
        events.add(event(dm, hit, PointerEventType.Unselect, entity, SemanticType.Grab, 0))
      }
      if (source.selecting) {
        events.add(event(dm, hit, PointerEventType.Unselect, entity, SemanticType.Select, 0))
      }
      events.add(event(dm, hit, PointerEventType.Unhover, entity, SemanticType.Select, 0))
    }
    return events.toTypedArray()
  }

  private fun tickSource(dm: DataModel, entity: Entity, pose: Pose, buttons: Int, events: MutableList<PointerEvent>) {
    val source = sources.getOrPut(entity.id) { Source() }
    val pointerType = pointerTypeOf(entity)
    val origin = pose.t
    val direction = (pose.q * Vector3(0f, 0f, 1f)).normalize()
    val pressed = buttons and source.buttons.inv()
    val released = source.buttons and buttons.inv()
    source.buttons = buttons

    // A panel that disappeared ends whatever the source did with it, without events.
    if (source.panelId != null && source.panelId !in panels) {
      source.panelId = null
      source.lastHit = null
      source.selecting = false
      source.grabOffset = null
    }

    // While grabbed, the panel follows the controller rigidly.
    val grabOffset = source.grabOffset
    val heldId = source.panelId
    if (grabOffset != null && heldId != null && transformersEnabled) {
      val newPose = pose * grabOffset
      Entity(dm, heldId).setComponent(Transform(newPose))
      panels[heldId]?.pose = newPose
    }

    // A selecting or grabbing source keeps its panel and follows it across the panel's plane.
    val hit =
        if (heldId != null && (source.selecting || source.grabOffset != null)) {
          intersect(heldId, panels.getValue(heldId), origin, direction, bounded = false)
              ?: source.lastHit
        } else {
          panels.entries
              .mapNotNull { (id, panel) -> intersect(id, panel, origin, direction, bounded = true) }
              .minByOrNull { it.distance }
        }

    if (hit?.panelId != source.panelId) {
      val oldHit = source.lastHit
      if (source.panelId != null && oldHit != null) {
        events.add(event(dm, oldHit, PointerEventType.Unhover, entity, SemanticType.Select, pointerType))
      }
      source.panelId = hit?.panelId
      source.lastHit = hit
      if (hit != null) {
        events.add(event(dm, hit, PointerEventType.Hover, entity, SemanticType.Select, pointerType))
      }
    } else if (hit != null) {
      source.lastHit = hit
      events.add(event(dm, hit, PointerEventType.Move, entity, SemanticType.Select, pointerType))
    }
    val current = source.lastHit ?: return
    val panelId = source.panelId ?: return

    if (pressed and TRIGGERS != 0 && !source.selecting) {
      source.selecting = true
      events.add(event(dm, current, PointerEventType.Select, entity, SemanticType.Select, pointerType))
    } else if (released and TRIGGERS != 0 && source.selecting) {
      source.selecting = false
      events.add(event(dm, current, PointerEventType.Unselect, entity, SemanticType.Select, pointerType))
    }

    val panelEntity = Entity(dm, panelId)
    if (pressed and GRIPS != 0 && source.grabOffset == null && isGrabbable(panelEntity)) {
      source.grabOffset = pose.inverse() * panels.getValue(panelId).pose
      setGrabState(panelEntity, IsdkGrabState.Grabbed)
      events.add(event(dm, current, PointerEventType.Select, entity, SemanticType.Grab, pointerType))
    } else if (released and GRIPS != 0 && source.grabOffset != null) {
      source.grabOffset = null
      setGrabState(panelEntity, IsdkGrabState.NotGrabbed)
      events.add(event(dm, current, PointerEventType.Unselect, entity, SemanticType.Grab, pointerType))
    }
  }

  /**
   * The ray against a panel's rectangle: its center is the pose moved by the local offset, its
   * size the dimensions times the scale, its front the pose's +Z. uv runs from the top left.
   */
  private fun intersect(id: Long, panel: PanelRect, origin: Vector3, direction: Vector3, bounded: Boolean): Hit? {
    val normal = panel.pose.q * Vector3(0f, 0f, 1f)
    val denom = dot(direction, normal)
    if (abs(denom) < 1e-6f) return null
    val width = panel.width * panel.scale.x
    val height = panel.height * panel.scale.y
    val center = panel.pose.t + panel.pose.q * Vector3(panel.offsetX * panel.scale.x, panel.offsetY * panel.scale.y, 0f)
    val distance = dot(center - origin, normal) / denom
    if (distance < 0f || (bounded && distance > pointerDistance)) return null
    val point = origin + direction * distance
    val local = panel.pose.q.inverse() * (point - center)
    if (bounded && (abs(local.x) > width / 2f || abs(local.y) > height / 2f)) return null
    val uv = Vector2(0.5f + local.x / width, 0.5f - local.y / height)
    return Hit(id, distance, point, if (denom > 0f) -normal else normal, uv)
  }

  private fun event(
      dm: DataModel,
      hit: Hit,
      type: PointerEventType,
      source: Entity,
      semantic: SemanticType,
      pointerType: Int,
  ): PointerEvent {
    val panel = panels[hit.panelId]
    val hitInfo =
        HitInfo(
            Entity(dm, hit.panelId),
            panel?.sceneObjectHandle ?: 0L,
            0,
            0,
            hit.distance,
            hit.point,
            hit.normal,
            hit.uv,
        )
    return PointerEvent(hitInfo, type.id, source, Vector2(0f, 0f), semantic.id, pointerType, nextEventId++)
  }

  private fun isGrabbable(entity: Entity): Boolean {
    val grabbable = entity.tryGetComponent<IsdkGrabbable>() ?: return false
    val enabled = grabbable.enabled
    grabbable.recycle()
    return enabled
  }

  private fun setGrabState(entity: Entity, state: IsdkGrabState) {
    val grabbable = entity.tryGetComponent<IsdkGrabbable>() ?: return
    grabbable.grabState = state
    entity.setComponent(grabbable)
  }

  /** The hand bit (1 left, 2 right) plus the far-field ray behaviour bit. */
  private fun pointerTypeOf(entity: Entity): Int {
    val attachment = entity.tryGetComponent<AvatarAttachment>()
    val type = attachment?.type ?: ""
    attachment?.recycle()
    val hand =
        when {
          type.startsWith("left") -> 1
          type.startsWith("right") -> 2
          else -> 0
        }
    return hand or FAR_FIELD_POINTER
  }

  private fun dot(a: Vector3, b: Vector3): Float = a.x * b.x + a.y * b.y + a.z * b.z

  companion object {
    private var nextInstance = 1L
    private val DECORATORS = listOf("panelSegmentType")
    private const val TRIGGERS = ButtonBits.ButtonTriggerL or ButtonBits.ButtonTriggerR
    private const val GRIPS = ButtonBits.ButtonSqueezeL or ButtonBits.ButtonSqueezeR
    /** InteractionEventSourceBehavior.FAR_FIELD_HOVER_SIGNAL_ACTUATE (ordinal 2) above the hand bits. */
    private const val FAR_FIELD_POINTER = 4 shl 2
  }
}
