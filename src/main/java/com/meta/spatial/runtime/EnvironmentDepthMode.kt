package com.meta.spatial.runtime

/** How the environment depth from the headset is used. */
enum class EnvironmentDepthMode {
  OFF,
  OCCLUSION,
  TEXTURE_ONLY,
}
