/*
 * Groups the scene layer, material and stereo mode that are used together for rendering.
 */
package com.meta.spatial.isdk

import com.meta.spatial.runtime.SceneLayer
import com.meta.spatial.runtime.SceneMaterial
import com.meta.spatial.runtime.StereoMode

data class RelayoutRenderingResources(
    val layer: SceneLayer,
    val material: SceneMaterial,
    val stereoMode: StereoMode,
)
