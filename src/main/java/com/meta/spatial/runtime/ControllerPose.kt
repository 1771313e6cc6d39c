package com.meta.spatial.runtime

import com.meta.spatial.core.Pose

/** A tracked pose and the status flags the XR runtime reported with it. */
data class ControllerPose(val pose: Pose, val status: Int)
