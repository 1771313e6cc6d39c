package com.meta.spatial.runtime

import android.util.DisplayMetrics
import com.meta.spatial.toolkit.R

/**
 * How a panel is built: its size in the scene (meters), the size and density of its Android layout,
 * its theme, and how its texture is rendered.
 *
 * The layout is layoutWidthInPx x layoutHeightInPx pixels when those are set (above 0); otherwise
 * layoutWidthInDp x layoutHeightInDp at layoutDpi, so 700 dp at 320 dpi give 1400 px.
 */
class PanelConfigOptions {
  /** Width of the panel in the scene, in meters. */
  var width: Float = 1f
  /** Height of the panel in the scene, in meters. */
  var height: Float = 1f

  var themeResourceId: Int = R.style.SpatialSDKTransparentTheme

  var layoutWidthInDp: Float = 1000f
  var layoutHeightInDp: Float = 1000f
  var layoutDpi: Int = DisplayMetrics.DENSITY_DEFAULT
  var layoutWidthInPx: Int = 0
  var layoutHeightInPx: Int = 0

  /** The compositor layer settings; null draws the panel as a mesh only. */
  var layerConfig: LayerConfig? = null
  var layerBlendType: PanelShapeLayerBlendType = PanelShapeLayerBlendType.MASKED
  var enableLayerFeatheredEdge: Boolean = false
  var includeGlass: Boolean = true
  var enableTransparent: Boolean = false
  var mips: Int = 1
  var forceSceneTexture: Boolean = false
  var effectShader: String = ""
  var alphaMode: AlphaMode = AlphaMode.OPAQUE
  var stereoMode: StereoMode = StereoMode.None
  var samplerConfig: SamplerConfig = DEFAULT_PANEL_SAMPLER

  /** Layout width in pixels, from the pixel size when set, else from the dp size and density. */
  val layoutWidthPx: Int
    get() = if (layoutWidthInPx > 0) layoutWidthInPx else dpToPx(layoutWidthInDp)

  val layoutHeightPx: Int
    get() = if (layoutHeightInPx > 0) layoutHeightInPx else dpToPx(layoutHeightInDp)

  // One dp is one pixel at 160 dpi.
  private fun dpToPx(dp: Float): Int = Math.round(dp * layoutDpi / DisplayMetrics.DENSITY_DEFAULT)

  companion object {
    val DEFAULT_PANEL_SAMPLER: SamplerConfig = SamplerConfig()
  }
}
