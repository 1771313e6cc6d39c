package com.meta.spatial.core

/**
 * A 4x4 transform; mCR is column C, row R, taken column by column as glTF stores it: columns 0 to 2
 * hold the rotated and scaled axes and (m30, m31, m32) the translation.
 */
data class Matrix44(
    val m00: Float,
    val m01: Float,
    val m02: Float,
    val m03: Float,
    val m10: Float,
    val m11: Float,
    val m12: Float,
    val m13: Float,
    val m20: Float,
    val m21: Float,
    val m22: Float,
    val m23: Float,
    val m30: Float,
    val m31: Float,
    val m32: Float,
    val m33: Float,
) {
  /** Splits into a pose and a per-axis scale (the lengths of the axis columns). */
  fun decompose(): Pair<Pose, Vector3> {
    val scale =
        Vector3(
            Vector3(m00, m01, m02).length(),
            Vector3(m10, m11, m12).length(),
            Vector3(m20, m21, m22).length(),
        )
    val rotation =
        Quaternion.fromRotationMatrix(
            arrayOf(
                floatArrayOf(m00 / scale.x, m10 / scale.y, m20 / scale.z),
                floatArrayOf(m01 / scale.x, m11 / scale.y, m21 / scale.z),
                floatArrayOf(m02 / scale.x, m12 / scale.y, m22 / scale.z),
            ))
    return Pair(Pose(Vector3(m30, m31, m32), rotation.normalize()), scale)
  }
}
