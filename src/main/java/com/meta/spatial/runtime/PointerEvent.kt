package com.meta.spatial.runtime

import com.meta.spatial.core.Entity
import com.meta.spatial.core.Vector2

/**
 * One event of the interaction engine: its [PointerEventType] and [SemanticType] ids, the pointer
 * [source] entity, the hit, the scroll delta, the pointer type bits and the engine's event id.
 */
class PointerEvent(
    val hitInfo: HitInfo,
    val type: Int,
    val source: Entity,
    val scrollInfo: Vector2,
    val semanticType: Int,
    @get:JvmName("pointerType") val pointerType: Int,
    private val eventId: Long,
) {
  fun getPointerType(): Int = pointerType

  fun getEventId(): Long = eventId
}
