package com.meta.spatial.runtime

import com.meta.spatial.core.Entity
import com.meta.spatial.core.Vector2
import com.meta.spatial.core.Vector3

/**
 * Where a ray or pointer met a scene object: the entity and native scene object it hit, the node
 * and mesh element, the distance along the ray, the world point and normal, and the texture
 * coordinate at the hit.
 */
data class HitInfo(
    val entity: Entity?,
    val sceneObjectHandle: Long,
    val nodeId: Int,
    val meshElementId: Int,
    val distance: Float,
    val point: Vector3,
    val normal: Vector3,
    val textureCoordinate: Vector2,
)
