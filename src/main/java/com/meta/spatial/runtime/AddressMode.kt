package com.meta.spatial.runtime

/** How a sampler addresses texture coordinates outside 0..1. */
enum class AddressMode {
  REPEAT,
}
