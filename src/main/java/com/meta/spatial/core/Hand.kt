package com.meta.spatial.core

/** A hand, with the side value the native engine uses for it. */
enum class Hand(val side: Int) {
  LEFT(0),
  RIGHT(1),
}
