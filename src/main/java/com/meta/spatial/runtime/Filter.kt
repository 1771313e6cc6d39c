package com.meta.spatial.runtime

/** A sampler's filtering mode. */
enum class Filter {
  LINEAR,
}
