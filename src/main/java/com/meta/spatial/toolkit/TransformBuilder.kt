package com.meta.spatial.toolkit

import com.meta.spatial.core.Pose

/** Builder behind Transform.build; an unset pose is the identity. */
class TransformBuilder {
  var transform: Pose = Pose()

  fun build(): Transform = Transform(transform)
}
