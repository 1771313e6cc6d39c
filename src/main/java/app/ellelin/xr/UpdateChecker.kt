package app.ellelin.xr

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONObject

private const val TAG = "UpdateChecker"

internal val VERSION_CHECK_URL: String get() = System.getProperty("ellelin.update.url", "https://updates.example/xr-version.json")

/**
 * Checks for updates by comparing the installed version name against the
 * version.json hosted at the version-check URL.
 * If a newer version is available, hands it to ApkInstaller.
 */
class UpdateChecker(private val context: Context) {

  private val executor = Executors.newSingleThreadExecutor { r ->
    Thread(r, "update-checker").apply { isDaemon = true }
  }
  private val mainHandler = Handler(Looper.getMainLooper())

  /**
   * Checks for updates in the background. If a newer version is found,
   * asks ApkInstaller on the UI thread to prompt for and perform the update.
   */
  fun checkOnStartup(uiContext: Context) {
    executor.execute {
      val info = checkForUpdatesBlocking() ?: return@execute
      mainHandler.post {
        ApkInstaller.promptAndUpdate(uiContext, info)
      }
    }
  }

  /**
   * Blocking version check. Returns an UpdateInfo if a newer version is
   * available, null otherwise. Must be called off the main thread.
   */
  private fun checkForUpdatesBlocking(): UpdateInfo? {
    return try {
      val currentVersion =
          context.packageManager.getPackageInfo(context.packageName, 0).versionName
              ?: run {
                    Log.w(
                        TAG,
                        "checkForUpdatesBlocking: PackageInfo.versionName is null - cannot determine current version, skipping update check",
                    )
                    return null
                  }

      val json = fetchVersionJson() ?: return null
      parseUpdateInfo(json, currentVersion)
    } catch (e: Exception) {
      Log.e(TAG, "checkForUpdatesBlocking failed", e)
      null
    }
  }

  private fun fetchVersionJson(): JSONObject? {
    var conn: HttpURLConnection? = null
    return try {
      conn = URL(VERSION_CHECK_URL).openConnection() as HttpURLConnection
      conn.requestMethod = "GET"
      conn.setRequestProperty("Cache-Control", "no-cache, no-store")
      conn.connectTimeout = 10000
      conn.readTimeout = 10000

      if (conn.responseCode != HttpURLConnection.HTTP_OK) {
        Log.w(TAG, "fetchVersionJson: HTTP ${conn.responseCode}")
        return null
      }

      val body = conn.inputStream.bufferedReader().use { it.readText() }
      JSONObject(body)
    } catch (e: Exception) {
      Log.e(TAG, "fetchVersionJson failed", e)
      null
    } finally {
      conn?.disconnect()
    }
  }

  companion object {
    fun parseUpdateInfo(json: JSONObject, currentVersion: String): UpdateInfo? {
      val latestVersion = json.optString("version", "")
      val downloadUrl = json.optString("url", "")

      if (latestVersion.isEmpty() || downloadUrl.isEmpty()) return null

      return if (isNewerVersion(latestVersion, currentVersion)) {
        UpdateInfo(
            currentVersion = currentVersion,
            latestVersion = latestVersion,
            downloadUrl = downloadUrl,
        )
      } else {
        null
      }
    }

    fun isNewerVersion(latest: String, current: String): Boolean {
      val latestParts = latest.split(".").map { it.toIntOrNull() ?: 0 }
      val currentParts = current.split(".").map { it.toIntOrNull() ?: 0 }
      val maxLen = maxOf(latestParts.size, currentParts.size)

      for (i in 0 until maxLen) {
        val l = latestParts.getOrNull(i) ?: 0
        val c = currentParts.getOrNull(i) ?: 0
        val diff = l - c
        if (diff != 0) return diff > 0
      }
      return false
    }
  }
}
