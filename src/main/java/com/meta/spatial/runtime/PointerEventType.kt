package com.meta.spatial.runtime

/** The kind of a pointer event, passed around as its [id]. */
enum class PointerEventType(val id: Int) {
  Hover(0),
  Unhover(1),
  Select(2),
  Unselect(3),
  Cancel(4),
  Move(5),
}
