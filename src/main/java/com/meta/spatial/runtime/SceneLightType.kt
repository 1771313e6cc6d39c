package com.meta.spatial.runtime

/** The shape of a [SceneLight]; [value] is what the renderer receives. */
enum class SceneLightType(val value: Int) {
  Point(0),
  Spot(1),
}
