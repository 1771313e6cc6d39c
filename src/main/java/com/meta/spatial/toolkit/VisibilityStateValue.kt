package com.meta.spatial.toolkit

/** Whether an entity is on, off, or takes its visibility from its parent. */
enum class VisibilityStateValue {
  ON,
  OFF,
  INHERIT,
}
