package com.meta.spatial.toolkit

import com.meta.spatial.runtime.LayerConfig
import com.meta.spatial.runtime.PanelConfigOptions
import com.meta.spatial.runtime.SamplerConfig
import com.meta.spatial.runtime.StereoMode

/**
 * @property mips The number of mip maps to create for the panel's texture.
 * @property stereoMode Indicates the type of stereoscopic layout for the panel's texture.
 * @property samplerConfig The sampler configuration for the panel's texture.
 * @property renderMode The rendering mode for the panel.
 * @property zIndex The Z-index of the panel layer, used for ordering multiple layers.
 */
public data class ReadableMediaPanelRenderOptions(
    val mips: Int = 1,
    val stereoMode: StereoMode = StereoMode.None,
    val samplerConfig: SamplerConfig = PanelConfigOptions.DEFAULT_PANEL_SAMPLER,
    val renderMode: PanelRenderMode = PanelRenderMode.Layer(),
    val zIndex: Int = 0,
) : PanelConfigOptionsModifier {
    override fun applyTo(options: PanelConfigOptions) {
        options.mips = mips
        // Set on every call whatever the other fields hold, so this modifier always renders the
        // panel through a scene texture.
        options.forceSceneTexture = true
        options.stereoMode = stereoMode
        options.samplerConfig = samplerConfig
        // Only Layer mode applies zIndex, blend type and feathered edge; Mesh mode clears
        // layerConfig, so those values are dropped.
        when (val mode = renderMode) {
            is PanelRenderMode.Mesh -> {
              // Set defaults for mesh rendering.
              options.layerConfig = null
            }
            is PanelRenderMode.Layer -> {
              // Configure as a layer using provided parameters.
              options.layerBlendType = mode.layerBlendType
              options.enableLayerFeatheredEdge = mode.enableLayerFeatheredEdge
              // A null filter set becomes 0 before LayerConfig is built.
              val filters = mode.filters ?: 0
              options.layerConfig = LayerConfig(zIndex = zIndex, filters = filters)
            }
        }
    }
}
