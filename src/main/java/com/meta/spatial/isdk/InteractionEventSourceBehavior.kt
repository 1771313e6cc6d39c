package com.meta.spatial.isdk

/**
 * How the source of a pointer event hovers and actuates. The ordinal sets the source's bit in the
 * pointer type (see IsdkSystem.PointerTypeBits), so the order must not change.
 */
enum class InteractionEventSourceBehavior {
  COLLIDER_HOVER_CONTACT_ACTUATE,
  COLLIDER_HOVER_SIGNAL_ACTUATE,
  FAR_FIELD_HOVER_SIGNAL_ACTUATE,
  SIGNAL_HOVER_SIGNAL_ACTUATE,
  IMPLICIT_HOVER_SIGNAL_ACTUATE,
}
