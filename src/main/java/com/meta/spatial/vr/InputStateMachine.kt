package com.meta.spatial.vr

import com.meta.spatial.core.Entity
import com.meta.spatial.runtime.HitInfo
import com.meta.spatial.runtime.Scene

/**
 * Turns the per-frame hits of [InputSystem] into hover, click and drag callbacks on the scene. Per
 * input source it remembers the hovered scene object and the one a select button went down on: a
 * change of hovered object stops the old hover and starts the new one, a press calls onClickDown,
 * holding drags, and a release over the object the press started on calls onClick.
 */
internal class InputStateMachine {
  private var scene_: Scene? = null

  val scene: Scene?
    get() = scene_

  private val hoveredHandles = mutableMapOf<Entity, Long>()
  private val pressedHandles = mutableMapOf<Entity, Long>()

  fun setScene(scene: Scene) {
    scene_ = scene
  }

  fun updateState(
      hitInfo: HitInfo?,
      source: Entity,
      buttonState: Int,
      changedButtons: Int,
      selectButtons: Int,
  ) {
    val scene = scene_ ?: return
    val handle = hitInfo?.sceneObjectHandle

    val hovered = hoveredHandles[source]
    if (hovered != handle) {
      if (hovered != null) {
        scene.onHoverStop(hovered, source)
        hoveredHandles.remove(source)
      }
      if (handle != null) {
        scene.onHoverStart(handle, source)
        hoveredHandles[source] = handle
      }
    }

    val pressed = buttonState and changedButtons and selectButtons != 0
    val released = buttonState.inv() and changedButtons and selectButtons != 0
    val held = buttonState and selectButtons != 0
    if (pressed && hitInfo != null) {
      pressedHandles[source] = hitInfo.sceneObjectHandle
      scene.onClickDown(hitInfo, source)
    } else if (released) {
      val pressedHandle = pressedHandles.remove(source)
      if (hitInfo != null && pressedHandle == hitInfo.sceneObjectHandle) {
        scene.onClick(hitInfo, source)
      }
    } else if (held && hitInfo != null && pressedHandles[source] == hitInfo.sceneObjectHandle) {
      scene.onDragMove(hitInfo, source, buttonState)
    }
  }
}
