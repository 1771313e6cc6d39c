/*
 * Pairs two Vector2 corners, min and max, as one value compared field by field.
 */
package com.meta.spatial.core

data class Bound2D(val min: Vector2, val max: Vector2)
