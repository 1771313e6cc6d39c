package com.meta.spatial.toolkit

import com.meta.spatial.runtime.PanelShapeLayerBlendType

/**
 * Defines how a panel should be rendered by the spatial runtime. Can be a [Layer] or a [Mesh].
 */
public sealed class PanelRenderMode() {

  /**
   * Represents a layer panel.
   *
   * @param layerBlendType The blend type to use for the panel layer. See
   *   [PanelShapeLayerBlendType].
   * @param enableLayerFeatheredEdge Whether to enable feathered edges for the panel layer.
   * @param filters The filters to apply to the panel layer.
   */
  public data class Layer(
      public val layerBlendType: PanelShapeLayerBlendType = PanelShapeLayerBlendType.MASKED,
      public val enableLayerFeatheredEdge: Boolean = false,
      public val filters: Int? = null,
  ) : PanelRenderMode()

  /** Represents a mesh panel. */
  public class Mesh : PanelRenderMode()
}
