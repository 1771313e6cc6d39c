package com.meta.spatial.toolkit

/** Whether input rays hit a mesh or a panel. */
enum class MeshCollision {
  NoCollision,
  LineTest,
}
