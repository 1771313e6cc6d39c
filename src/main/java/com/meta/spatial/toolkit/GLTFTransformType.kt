package com.meta.spatial.toolkit

/** How a GLXF asset's transform is given. */
enum class GLTFTransformType {
  UNDEFINED,
}
