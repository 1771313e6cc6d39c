/*
 * Turns a glTF-style node's JSON transform into Transform and Scale components, or into a
 * GLXFNodeTransform record. The JSON holds either a 16-element "matrix" or separate "translation",
 * "rotation" and "scale" arrays. Poses written to entities are mirrored by
 * accountForHandednessDifference, but GLXFNodeTransform keeps the values as parsed. That lets
 * reloadGLXFNodeTransformOnNode compare a node's stored record with fresh JSON and rewrite
 * components only on a difference.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.Entity
import com.meta.spatial.core.Matrix44
import com.meta.spatial.core.Pose
import com.meta.spatial.core.Vector3
import org.json.JSONArray
import org.json.JSONObject

object GLXFManagerTransformUtils {
  /**
   * Returns Transform then Scale; when "matrix" is present it wins and any translation, rotation
   * or scale keys are ignored.
   */
  fun createTransformComponents(nodeJson: JSONObject): List<ComponentBase> {
    val components = mutableListOf<ComponentBase>()
    if (nodeJson.has("matrix")) {
      val matrix = nodeJson.getJSONArray("matrix")
      val (pose, scale) = parseGltfMatrix(matrix).decompose()
      accountForHandednessDifference(pose)
      components.add(Transform(pose))
      components.add(Scale(scale))
    } else {
      val translation =
          SpatialJSONUtils.JSONArrayToVector3OrDefault(nodeJson.optJSONArray("translation"))
      val rotation =
          SpatialJSONUtils.JSONArrayToQuaternionOrDefault(nodeJson.optJSONArray("rotation"))
      // A missing "scale" falls back to Vector3(1f), while translation and rotation use the
      // helper's own defaults.
      val scale =
          SpatialJSONUtils.JSONArrayToVector3OrDefault(
              nodeJson.optJSONArray("scale"),
              defaultValue = Vector3(1f))
      val pose = Pose(translation, rotation)
      accountForHandednessDifference(pose)
      components.add(Transform(pose))
      components.add(Scale(scale))
    }
    return components
  }

  /**
   * Neither decomposes the matrix nor mirrors the pose, so the record holds values exactly as
   * parsed and serves as the comparison key in isTransformDifferent.
   */
  fun createGLXFNodeTransform(nodeJson: JSONObject): GLXFNodeTransform {
    if (nodeJson.has("matrix")) {
      val matrixArray = nodeJson.getJSONArray("matrix")
      val matrix = parseGltfMatrix(matrixArray)
      return GLXFNodeTransform(matrix = matrix)
    } else {
      val translation =
          SpatialJSONUtils.JSONArrayToVector3OrDefault(nodeJson.optJSONArray("translation"))
      val rotation =
          SpatialJSONUtils.JSONArrayToQuaternionOrDefault(nodeJson.optJSONArray("rotation"))
      val scale =
          SpatialJSONUtils.JSONArrayToVector3OrDefault(
              nodeJson.optJSONArray("scale"), defaultValue = Vector3(1f))
      return GLXFNodeTransform(pose = Pose(translation, rotation), scale = scale)
    }
  }

  suspend fun reloadGLXFNodeTransformOnNode(node: GLXFNode, newNode: JSONObject) {
    // When the parsed transform equals node.transform nothing is written and the entity keeps its
    // current components.
    if (isTransformDifferent(node, newNode)) {
      val newNodeTransform = createGLXFNodeTransform(newNode)
      if (newNodeTransform.matrix != null) {
        val (pose, scale) = newNodeTransform.matrix.decompose()
        accountForHandednessDifference(pose)
        node.entity.setComponent(Transform(pose))
        node.entity.setComponent(Scale(scale))
      } else {
        // The init check of GLXFNodeTransform guarantees pose and scale are both set when matrix
        // is null. A copy is mirrored, so the stored transform keeps the raw values it is compared
        // by.
        val pose = newNodeTransform.pose!!.copy()
        accountForHandednessDifference(pose)
        node.entity.setComponent(Transform(pose))
        node.entity.setComponent(Scale(newNodeTransform.scale!!))
      }
      // The unmirrored record is stored so the next reload compares parsed values with parsed
      // values.
      node.transform = newNodeTransform
    }
  }

  /**
   * An entity without a TransformParent is treated as parented to oldParent, so it gains one
   * pointing at newParent; a different current parent is left alone.
   */
  fun resetTransformParent(
      currEntity: Entity,
      oldParent: Entity,
      newParent: Entity,
  ) {
    val transformParent: TransformParent =
        currEntity.tryGetComponent<TransformParent>() ?: TransformParent(oldParent)
    if (transformParent.entity == oldParent) {
      transformParent.entity = newParent
      currEntity.setComponent(transformParent)
    }
    transformParent.recycle()
  }

  private fun isTransformDifferent(node: GLXFNode, newNode: JSONObject): Boolean {
    return node.transform != createGLXFNodeTransform(newNode)
  }

  // Negates the translation's x and the rotation's x and w components.
  private fun accountForHandednessDifference(pose: Pose) {
    // Mutates the pose in place, so callers pass a pose they own. Example: translation x 2 becomes
    // -2, and a rotation with x 0.5 and w 0.8 becomes x -0.5 and w -0.8.
    pose.t.x = pose.t.x * -1
    pose.q.x = pose.q.x * -1
    pose.q.w = pose.q.w * -1
  }

  private fun parseGltfMatrix(jsonArray: JSONArray): Matrix44 {
    // require throws IllegalArgumentException unless there are exactly 16 numbers; input elements
    // 3, 7, 11 and 15 are then discarded for fixed values.
    val floatArray = SpatialJSONUtils.JSONArrayToFloatArray(jsonArray)
    require(floatArray.size == 16) {
      "glTF matrix must have exactly 16 elements, got ${floatArray.size}"
    }
    // The bottom row is always (0, 0, 0, 1).
    return Matrix44(
        floatArray[0],
        floatArray[1],
        floatArray[2],
        0f,
        floatArray[4],
        floatArray[5],
        floatArray[6],
        0f,
        floatArray[8],
        floatArray[9],
        floatArray[10],
        0f,
        floatArray[12],
        floatArray[13],
        floatArray[14],
        1f)
  }
}
