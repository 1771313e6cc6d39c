/*
 * Builds the PanelConfigOptions for a panel whose canvas holds an image for each eye.
 * toPanelConfigOptions checks that both per-eye sizes are positive and starts from a fresh config.
 * It lets the rendering and then the shape modifiers write to that config, then takes the full
 * layout size and the stereo mode from the layout, and applies transparency, style and input last.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.runtime.PanelConfigOptions

public data class StereoCanvasPanelSettings(
    public val shape: MediaPanelShapeOptions = QuadShapeOptions(),
    public val perEyeWidthPx: Int,
    public val perEyeHeightPx: Int,
    public val layout: StereoCanvasLayout = StereoCanvasLayout.Mono,
    public val rendering: PanelConfigOptionsModifier = MediaPanelRenderOptions(),
    public val enableTransparent: Boolean? = null,
    public val style: PanelStyleOptions = PanelStyleOptions(),
    public val input: PanelInputOptions = PanelInputOptions(),
) : PanelSettings {
  override fun toPanelConfigOptions(): PanelConfigOptions {
    require(perEyeWidthPx > 0) { "perEyeWidthPx must be > 0." }
    require(perEyeHeightPx > 0) { "perEyeHeightPx must be > 0." }
    val configOptions = PanelConfigOptions()
    rendering.applyTo(configOptions)
    shape.applyTo(configOptions)
    configOptions.layoutWidthInPx = layout.fullWidthPx(perEyeWidthPx)
    configOptions.layoutHeightInPx = layout.fullHeightPx(perEyeHeightPx)
    configOptions.stereoMode = layout.toStereoMode()
    // A null value leaves whatever transparency the earlier modifiers or the default config set.
    enableTransparent?.let { configOptions.enableTransparent = it }
    style.applyTo(configOptions)
    input.applyTo(configOptions)

    return configOptions
  }
}
