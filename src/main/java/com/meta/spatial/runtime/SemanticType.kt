package com.meta.spatial.runtime

/** What a pointer event means to the object it reaches, passed around as its [id]. */
enum class SemanticType(val id: Int) {
  Unknown(0),
  Select(1),
  Grab(2),
  Scroll(3),
}
