package com.meta.spatial.vr

/** Which input system [VRFeature] registers. */
enum class VrInputSystemType {
  /** The interaction engine (IsdkSystem and its companions). */
  INTERACTION_SDK,

  /** The deprecated ray-cast [InputSystem]. */
  SIMPLE_CONTROLLER,
}
