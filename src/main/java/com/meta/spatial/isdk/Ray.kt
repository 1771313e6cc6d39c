/*
 * Pairs a ray's starting point with its direction vector.
 */
package com.meta.spatial.isdk

import com.meta.spatial.core.Vector3

data class Ray(val origin: Vector3, val direction: Vector3)
