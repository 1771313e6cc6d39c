package com.meta.spatial.isdk

/** Whether an [IsdkGrabbable] is currently held; the interaction engine writes it. */
enum class IsdkGrabState {
  NotGrabbed,
  Grabbed,
}
