package com.meta.spatial.runtime

/** What [VrActivityProcessGuard] records about the VR Activity active in this process. */
data class VrActivityProcessContext(
    val pid: Int,
    val activityClassName: String,
    val taskId: Int,
    val isTaskRoot: Boolean,
    val intentFlags: String,
)
