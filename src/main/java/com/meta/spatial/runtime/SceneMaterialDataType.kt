package com.meta.spatial.runtime

/** The type of a custom material attribute; [id] is what the renderer receives. */
enum class SceneMaterialDataType(val id: Int) {
  Vector4(0),
}
