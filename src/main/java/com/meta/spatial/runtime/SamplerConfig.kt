/*
 * Sampler settings that default to linear filtering and mipmaps, repeating U and V addressing, and
 * no LOD bias.
 */
package com.meta.spatial.runtime

public data class SamplerConfig(
    val minFilter: Filter = Filter.LINEAR,
    val magFilter: Filter = Filter.LINEAR,
    val mipmapMode: Filter = Filter.LINEAR,
    val addressModeU: AddressMode = AddressMode.REPEAT,
    val addressModeV: AddressMode = AddressMode.REPEAT,
    val lodBias: Float = 0.0f,
)
