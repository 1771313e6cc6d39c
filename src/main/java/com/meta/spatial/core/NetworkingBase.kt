package com.meta.spatial.core

/** Networking layer driven by SpatialInterface: ticked each frame, destroyed with it. */
abstract class NetworkingBase {
  abstract fun tick()

  abstract fun destroy()
}
