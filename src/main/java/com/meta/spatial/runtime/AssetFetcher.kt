package com.meta.spatial.runtime

import android.net.Uri
import java.io.File

/** Downloads an asset from [url] into [outFile], then reports through onSuccess or onError. */
interface AssetFetcher {
  fun fetchAsset(url: Uri, outFile: File, onSuccess: () -> Unit, onError: (Exception) -> Unit)
}
