/*
 * Pairs two Vector3 corners, min and max, as one value compared field by field.
 */
package com.meta.spatial.core

data class Bound3D(val min: Vector3, val max: Vector3)
