/*
 * Holds a node transform in one of two exclusive forms, a raw matrix or a pose with a scale. init
 * throws IllegalArgumentException for any other combination, such as a matrix alongside a pose,
 * nothing set, or a pose without a scale.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.Matrix44
import com.meta.spatial.core.Pose
import com.meta.spatial.core.Vector3

data class GLXFNodeTransform(
    val pose: Pose? = null,
    val scale: Vector3? = null,
    val matrix: Matrix44? = null,
) {
  init {
    if (matrix != null) {
      if ((pose != null) or (scale != null))
          throw IllegalArgumentException(
              "When matrix is defined, both pose and scale must be null")
    } else if ((pose == null) and (scale == null)) {
      throw IllegalArgumentException(
          "Either matrix must be defined or both pose and scale must be defined")
    } else if ((pose == null || scale == null) || matrix != null) {
      throw IllegalArgumentException(
          "When either pose or scale is defined, the other must be defined as well. Matrix must be null if pose and scale are defined")
    }
  }
}
