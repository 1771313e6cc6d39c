package com.meta.spatial.isdk

/**
 * How a grabbed entity follows the grabbing hand: it keeps its offset ([Direct]), turns to face
 * the viewer ([Billboard]), or turns to face the viewer about the vertical axis only
 * ([AxialBillboard]).
 */
enum class IsdkGrabMovementType {
  Direct,
  Billboard,
  AxialBillboard,
}
