/*
 * Groups separate source and destination blend factors for the color and alpha channels.
 */
package com.meta.spatial.runtime

public data class LayerAlphaBlend(
    val sourceFactorColor: BlendFactor,
    val destinationFactorColor: BlendFactor,
    val sourceFactorAlpha: BlendFactor,
    val destinationFactorAlpha: BlendFactor,
)
