package com.meta.spatial.runtime

import android.net.Uri
import com.meta.spatial.core.Bound3D
import com.meta.spatial.core.DoNotStripNative
import com.meta.spatial.core.HoldsNativeHandle
import com.meta.spatial.core.Vector3

/**
 * A renderable mesh of the renderer: loaded from a file, built from a [TriangleMesh] or made as a
 * primitive. It keeps the materials it was built with alive while it exists.
 */
@DoNotStripNative
@HoldsNativeHandle
class SceneMesh(handle: Long, private val materials: List<SceneMaterial> = emptyList()) {
  var handle: Long = handle
    private set

  val nodeCount: Int
    get() = nativeGetNodeCount(handle)

  /** The files the mesh was loaded from, such as a model and its textures. */
  val associatedFiles: Array<Uri>
    get() = nativeGetAssociatedFiles(handle).map { Uri.parse(it) }.toTypedArray()

  /** Returns the index of the node named [name], or -1. */
  fun getNodeIndex(name: String): Int = nativeGetNodeIndex(handle, name)

  fun getMaterialName(index: Int): String? = nativeGetMaterialName(handle, index)

  /** The material drawn at [index], or null when there is none. */
  fun getMaterial(index: Int): SceneMaterial? {
    materials.getOrNull(index)?.let {
      return it
    }
    val material = nativeGetMaterial(handle, index)
    return if (material == 0L) null else SceneMaterial(material)
  }

  /** The box around all of the mesh's geometry, in the mesh's own space. */
  fun computeCombinedBounds(): Bound3D = nativeComputeCombinedBounds(handle)

  /** Replaces the geometry with [mesh]'s current contents; [hittable] as in [fromTriangleMesh]. */
  fun updateWithTriangleMesh(mesh: TriangleMesh, hittable: Boolean) {
    nativeUpdateWithTriangleMesh(handle, mesh.handle, hittable)
  }

  fun destroy() {
    if (handle != 0L) {
      nativeDestroy(handle)
      handle = 0L
    }
  }

  private external fun nativeGetNodeCount(handle: Long): Int

  private external fun nativeGetAssociatedFiles(handle: Long): Array<String>

  private external fun nativeGetNodeIndex(handle: Long, name: String): Int

  private external fun nativeGetMaterialName(handle: Long, index: Int): String?

  private external fun nativeGetMaterial(handle: Long, index: Int): Long

  private external fun nativeComputeCombinedBounds(handle: Long): Bound3D

  private external fun nativeUpdateWithTriangleMesh(handle: Long, mesh: Long, hittable: Boolean)

  private external fun nativeDestroy(handle: Long)

  @DoNotStripNative
  companion object {
    /** An axis-aligned box from [min] to [max]. */
    fun box(min: Vector3, max: Vector3, material: SceneMaterial): SceneMesh =
        SceneMesh(
            nativeCreateBox(min.x, min.y, min.z, max.x, max.y, max.z, material.handle),
            listOf(material),
        )

    /** A quad of [width] by [height] facing +Z, drawn from the front only. */
    fun singleSidedQuad(width: Float, height: Float, material: SceneMaterial): SceneMesh =
        SceneMesh(nativeCreateSingleSidedQuad(width, height, material.handle), listOf(material))

    /** A mesh of [mesh]'s current contents; [hittable] says whether rays can hit it. */
    fun fromTriangleMesh(mesh: TriangleMesh, hittable: Boolean): SceneMesh =
        SceneMesh(nativeCreateFromTriangleMesh(mesh.handle, hittable), mesh.materials)

    /** Loads a model file, drawn with [materials] in place of its own. */
    fun loadLocalFile(path: String, materials: List<SceneMaterial>): SceneMesh =
        SceneMesh(
            nativeLoadLocalFileWithMaterials(
                path,
                LongArray(materials.size) { materials[it].handle },
            ),
            materials,
        )

    /**
     * Loads a model file. A non-empty [defaultShaderOverride] replaces its shader, and
     * [defaultSceneOverride] picks the scene of the file to load.
     */
    fun loadLocalFile(
        path: String,
        defaultShaderOverride: String,
        defaultSceneOverride: Int,
    ): SceneMesh =
        SceneMesh(nativeLoadLocalFile(path, defaultShaderOverride, defaultSceneOverride))

    private external fun nativeCreateBox(
        minX: Float,
        minY: Float,
        minZ: Float,
        maxX: Float,
        maxY: Float,
        maxZ: Float,
        material: Long,
    ): Long

    private external fun nativeCreateSingleSidedQuad(
        width: Float,
        height: Float,
        material: Long,
    ): Long

    private external fun nativeCreateFromTriangleMesh(mesh: Long, hittable: Boolean): Long

    private external fun nativeLoadLocalFileWithMaterials(path: String, materials: LongArray): Long

    private external fun nativeLoadLocalFile(
        path: String,
        defaultShaderOverride: String,
        defaultSceneOverride: Int,
    ): Long
  }
}
