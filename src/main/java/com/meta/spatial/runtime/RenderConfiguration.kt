package com.meta.spatial.runtime

/** Rendering settings read once when the runtime starts. */
data class RenderConfiguration(
    /** Factor applied to the XR runtime's suggested render size. */
    val suggestRenderSizeScale: Float = 1.0f,
)
