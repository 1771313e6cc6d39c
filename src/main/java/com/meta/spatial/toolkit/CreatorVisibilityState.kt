package com.meta.spatial.toolkit

/** Who sees an entity with CreatorVisibility: only its creator, or everyone but its creator. */
enum class CreatorVisibilityState {
  CREATOR_ONLY_VISIBLE,
  CREATOR_ONLY_INVISIBLE,
}
