package com.meta.spatial.toolkit

import android.net.Uri

/**
 * Resolves an asset URI to the file to load for the current locale. No asset here comes in
 * locale variants, so each URI resolves to itself.
 */
object LocalizedAssetResolver {
  fun resolve(uri: Uri): Uri = uri
}
