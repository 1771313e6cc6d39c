package com.meta.spatial.runtime

import com.meta.spatial.core.DoNotStripNative
import com.meta.spatial.core.HoldsNativeHandle
import com.meta.spatial.core.SpatialInterface

/** A sound loaded by the audio engine, played through the Scene's playSound calls. */
@DoNotStripNative
@HoldsNativeHandle
class SceneAudioAsset private constructor(val handle: Long) {
  @DoNotStripNative
  companion object {
    /** The runtime the assets load into; set when the runtime is created. */
    @Volatile private var spatialInterface: SpatialInterface? = null

    fun setSpatialInterface(spatial: SpatialInterface) {
      spatialInterface = spatial
    }

    /** Loads a sound file by its asset path. */
    fun loadLocalFile(path: String): SceneAudioAsset =
        SceneAudioAsset(nativeLoadLocalFile(spatialInterface?.appPtr_ ?: 0L, path))

    private external fun nativeLoadLocalFile(app: Long, path: String): Long
  }
}
