package app.ellelin.xr

/** Information about an available update. */
data class UpdateInfo(
    val currentVersion: String,
    val latestVersion: String,
    val downloadUrl: String,
)
