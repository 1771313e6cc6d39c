package com.meta.spatial.runtime

/** The vertex layout a custom material's shader expects; [layout] is what the renderer receives. */
enum class VertexLayout(val layout: Int) {
  COMPACT(0),
}
