package com.meta.spatial.core

import android.content.Context

/**
 * Installs the app's build-time generated component and attribute IDs into SpatialIdRegistry when
 * the app carries them: a class `<package>.SpatialIds` whose static install() does it. Without it,
 * SpatialIdRegistry assigns IDs at runtime.
 */
object SpatialIdsBootstrap {
  fun installIfPresent(context: Context) {
    val generated =
        try {
          Class.forName("${context.packageName}.SpatialIds")
        } catch (e: ClassNotFoundException) {
          return
        }
    generated.getMethod("install").invoke(null)
  }
}
