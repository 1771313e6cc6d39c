/*
 * Lists two light kinds, POINT and SPOT, with no values attached.
 */
package com.meta.spatial.toolkit

enum class LightType {
  POINT,
  SPOT,
}
