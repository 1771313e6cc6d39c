package com.meta.spatial.runtime

import com.meta.spatial.core.DoNotStripNative
import com.meta.spatial.core.HoldsNativeHandle

/**
 * Editable geometry in native memory: [vertexCount] vertices and [indexCount] triangle indices.
 * [materialRanges] holds start indices, one range per material, ending with the index count.
 * Edits reach the screen once a [SceneMesh] is built or updated from this mesh.
 */
@DoNotStripNative
@HoldsNativeHandle
class TriangleMesh(
    vertexCount: Int,
    indexCount: Int,
    materialRanges: IntArray,
    materials: Array<SceneMaterial>,
) {
  /** Kept so the materials stay alive as long as this mesh uses them. */
  internal val materials: List<SceneMaterial> = materials.toList()

  var handle: Long =
      nativeCreate(
          vertexCount,
          indexCount,
          materialRanges,
          LongArray(materials.size) { materials[it].handle },
      )
    private set

  /**
   * Writes vertices from [startVertex] on: 3 position and 3 normal floats, 2 uv floats and one
   * ARGB color per vertex. Null normals, uvs or colors leave those untouched.
   */
  fun updateGeometry(
      startVertex: Int,
      positions: FloatArray,
      normals: FloatArray?,
      uvs: FloatArray?,
      colors: IntArray?,
  ) {
    nativeUpdateGeometry(handle, startVertex, positions, normals, uvs, colors)
  }

  /** Writes triangle indices from [startIndex] on. */
  fun updatePrimitives(startIndex: Int, indices: IntArray) {
    nativeUpdatePrimitives(handle, startIndex, indices)
  }

  fun destroy() {
    if (handle != 0L) {
      nativeDestroy(handle)
      handle = 0L
    }
  }

  private external fun nativeCreate(
      vertexCount: Int,
      indexCount: Int,
      materialRanges: IntArray,
      materials: LongArray,
  ): Long

  private external fun nativeUpdateGeometry(
      handle: Long,
      startVertex: Int,
      positions: FloatArray,
      normals: FloatArray?,
      uvs: FloatArray?,
      colors: IntArray?,
  )

  private external fun nativeUpdatePrimitives(handle: Long, startIndex: Int, indices: IntArray)

  private external fun nativeDestroy(handle: Long)
}
