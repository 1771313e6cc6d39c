package com.meta.spatial.toolkit

import com.meta.spatial.core.Quaternion
import com.meta.spatial.core.Vector3
import org.json.JSONArray

/** Reads glTF-style number arrays from JSON. */
object SpatialJSONUtils {
  fun JSONArrayToFloatArray(jsonArray: JSONArray): FloatArray =
      FloatArray(jsonArray.length()) { jsonArray.getDouble(it).toFloat() }

  /** [x, y, z], or defaultValue when the array is absent. */
  fun JSONArrayToVector3OrDefault(
      jsonArray: JSONArray?,
      defaultValue: Vector3 = Vector3(0f),
  ): Vector3 {
    if (jsonArray == null) return defaultValue
    val values = JSONArrayToFloatArray(jsonArray)
    return Vector3(values[0], values[1], values[2])
  }

  /** glTF's [x, y, z, w], or defaultValue (the identity) when the array is absent. */
  fun JSONArrayToQuaternionOrDefault(
      jsonArray: JSONArray?,
      defaultValue: Quaternion = Quaternion(1f, 0f, 0f, 0f),
  ): Quaternion {
    if (jsonArray == null) return defaultValue
    val values = JSONArrayToFloatArray(jsonArray)
    return Quaternion(values[3], values[0], values[1], values[2])
  }
}
