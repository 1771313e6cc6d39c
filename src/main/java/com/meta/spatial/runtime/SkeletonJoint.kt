package com.meta.spatial.runtime

import com.meta.spatial.core.Pose

/** One joint of the body skeleton: its index, its parent's index and its pose. */
data class SkeletonJoint(val jointIndex: Int, val parentIndex: Int, val pose: Pose)
