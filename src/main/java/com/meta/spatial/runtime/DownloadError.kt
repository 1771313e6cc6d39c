package com.meta.spatial.runtime

/** Why a [DownloadRequest]'s validator rejected a downloaded file. */
data class DownloadError(val message: String)
