@file:JvmName("UpdateCheckerKt")

package app.ellelin.xr

internal const val TAG = "UpdateChecker"

internal const val VERSION_CHECK_URL = "https://updates.example/xr-version.json"
