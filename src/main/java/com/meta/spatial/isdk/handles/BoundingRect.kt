/*
 * Pairs a 3D origin point with 2D dimensions describing a rectangle.
 */
package com.meta.spatial.isdk.handles

import com.meta.spatial.core.Vector2
import com.meta.spatial.core.Vector3

internal data class BoundingRect(val origin: Vector3, val dimensions: Vector2)
