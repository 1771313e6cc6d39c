/*
 * Immutable pair of floats with componentwise addition, subtraction and division by a scalar, each
 * returning a new vector.
 */
package com.meta.spatial.core

data class Vector2(val x: Float, val y: Float) {
  operator fun plus(v: Vector2): Vector2 = Vector2(x + v.x, y + v.y)

  operator fun minus(v: Vector2): Vector2 = Vector2(x - v.x, y - v.y)

  operator fun div(s: Float): Vector2 = Vector2(x / s, y / s)
}
