package com.meta.spatial.runtime

import com.meta.spatial.core.Entity
import com.meta.spatial.core.Vector2

/**
 * A listener interface for receiving pointer input events on scene objects.
 *
 * Implement this interface to handle user interactions such as clicks, drags, and hover events.
 */
interface InputListener {
  /** Called for a pointer event on a specific receiver. */
  fun onPointerEvent(
      receiver: SceneObject,
      hitInfo: HitInfo,
      type: Int,
      sourceOfInput: Entity,
      scrollInfo: Vector2,
      semanticType: Int,
  ) {}
  /**
   * Like onPointerEvent, every callback here has an empty default body, so an implementation
   * overrides only the events it handles.
   */
  fun onHoverStart(receiver: SceneObject, sourceOfInput: Entity) {}

  fun onHoverStop(receiver: SceneObject, sourceOfInput: Entity) {}

  fun onClickDown(receiver: SceneObject, hitInfo: HitInfo, sourceOfInput: Entity) {}

  fun onClick(receiver: SceneObject, hitInfo: HitInfo, sourceOfInput: Entity) {}

  fun onDragMove(
      receiver: SceneObject,
      hitInfo: HitInfo,
      sourceOfInput: Entity,
      buttonState: Int,
  ) {}

  /**
   * This is the only callback with a result. The default does nothing and returns false.
   */
  fun onInput(
      receiver: SceneObject,
      hitInfo: HitInfo,
      sourceOfInput: Entity,
      changed: Int,
      buttonState: Int,
      downTime: Long,
  ): Boolean = false

  fun stopInput(receiver: SceneObject, sourceOfInput: Entity, downTime: Long) {}
}
