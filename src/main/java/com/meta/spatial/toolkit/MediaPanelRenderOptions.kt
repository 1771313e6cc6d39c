package com.meta.spatial.toolkit

import com.meta.spatial.runtime.AlphaMode
import com.meta.spatial.runtime.LayerConfig
import com.meta.spatial.runtime.PanelConfigOptions
import com.meta.spatial.runtime.SamplerConfig
import com.meta.spatial.runtime.StereoMode

/**
 * Rendering options for a media panel: DRM flag, stereo mode, sampler, layer filters, and z-index.
 *
 * Applying these options makes the panel opaque, single-mip, without a scene texture or effect
 * shader, and sets a [LayerConfig] built from [isDRM], [layerFilters] and [zIndex].
 */
data class MediaPanelRenderOptions(
    /** Whether this panel renders DRM (protected) content. */
    val isDRM: Boolean = false,
    /** Stereo layout of the source. Defaults to [StereoMode.None] for mono. */
    val stereoMode: StereoMode = StereoMode.None,
    /** Texture sampler state. Defaults to the runtime's standard panel sampler. */
    val samplerConfig: SamplerConfig = PanelConfigOptions.DEFAULT_PANEL_SAMPLER,
    /** Compositor [LayerConfig] `layerFilters` bitmask. Defaults to `0`. */
    val layerFilters: Int = 0,
    /** Compositor [LayerConfig] `zIndex`. Defaults to `0`. */
    val zIndex: Int = 0,
) : PanelConfigOptionsModifier {
  /**
   * Overwrites every listed field whatever it held before, so this modifier sets these values
   * outright rather than layering on earlier settings.
   */
  override fun applyTo(options: PanelConfigOptions) {
    // A single mip level, so the panel texture has no mip chain.
    options.mips = 1
    options.forceSceneTexture = false
    options.enableTransparent = false
    options.effectShader = ""
    options.alphaMode = AlphaMode.OPAQUE
    options.stereoMode = stereoMode
    options.samplerConfig = samplerConfig
    // Replaces any earlier layerConfig on options with a new one built only from these three
    // fields.
    options.layerConfig = LayerConfig(isDRM = isDRM, layerFilters = layerFilters, zIndex = zIndex)
  }
}
