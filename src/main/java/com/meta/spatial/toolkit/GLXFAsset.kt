package com.meta.spatial.toolkit

import android.net.Uri

/** Data about an individual asset inside a GLXF scene. */
data class GLXFAsset(
    /** The URI of the GLXF file that this asset is referenced in. */
    val uri: Uri,

    /** The index of this asset. */
    val index: Int,

    /** [name] of the individual asset inside the [uri] GLXF file. */
    val name: String? = null,
    val scene: String? = null,
    val assetNodes: List<String>? = null,
    val transform: GLTFTransformType = GLTFTransformType.UNDEFINED,
) {

  /**
   * Uri.EMPTY with index -1 stands for no asset; name, scene and assetNodes stay null and
   * transform stays UNDEFINED.
   */
  companion object {
    /** Create [GLXFAsset] with null values. */
    fun nullGLXFAsset() =
        GLXFAsset(
            uri = Uri.EMPTY,
            index = -1,
        )
  }
}
