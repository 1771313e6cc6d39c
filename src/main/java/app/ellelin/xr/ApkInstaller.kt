/*
 * Downloads an APK with the system DownloadManager into this app's external files directory under
 * a fixed file name, then opens the platform package installer on it through a FileProvider
 * content URI. downloadAndInstall enqueues the request, registers a completion receiver and posts
 * a main-looper timeout. Whichever of the two fires first wins through a shared AtomicBoolean,
 * tears down both and reports to onResult once. The receiver and timeout fields hold one
 * download's state, so a new call or unregisterReceiver drops any earlier one. promptAndUpdate
 * puts a confirmation dialog in front of this flow.
 */
package app.ellelin.xr

import android.app.AlertDialog
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

private const val TAG = "ApkInstaller"

/**
 * Counted from enqueue, not from download progress: a download still running after 60 s reports
 * false, and its later completion is ignored because the receiver is gone by then.
 */
private const val DOWNLOAD_TIMEOUT_MS = 60_000L

/**
 * Downloads an APK from a URL using Android's DownloadManager and launches
 * the system package installer when the download finishes.
 */
class ApkInstaller(private val context: Context) {

    /**
     * Receiver of the download in progress; null when none is registered, so unregisterReceiver
     * can be called any number of times.
     */
    private var downloadReceiver: BroadcastReceiver? = null
    /**
     * Main looper, so the timeout runs on the UI thread whichever thread called
     * downloadAndInstall.
     */
    private val timeoutHandler = Handler(Looper.getMainLooper())
    private var timeoutRunnable: Runnable? = null

    /**
     * @param onResult called with `true` if the download finished and the install intent
     *   was launched, `false` if the external dir was unavailable, the download failed,
     *   the installer could not be launched, or no completion broadcast arrived within
     *   [DOWNLOAD_TIMEOUT_MS].
     */
    fun downloadAndInstall(
        url: String,
        title: String = "Ellelin XR update",
        onResult: (Boolean) -> Unit,
    ) {
        // Drops the receiver and timeout of an earlier call on this instance, so that earlier call
        // never reports a result.
        unregisterReceiver()

        // Returns null when shared storage is not mounted; there is then nowhere to write the APK.
        val downloadsDir = context.getExternalFilesDir(null)
        if (downloadsDir == null) {
            Log.e(TAG, "downloadAndInstall: external storage not available")
            onResult(false)
            return
        }
        val apkFile = File(downloadsDir, "ellelin-xr-update.apk")
        // Removes a file left by an earlier run, so the installer later opens this download and
        // not an old APK at the same path.
        if (apkFile.exists()) apkFile.delete()

        val request = DownloadManager.Request(Uri.parse(url)).apply {
            setTitle(title)
            setDescription("Downloading...")
            setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            // Same directory and name as apkFile, so launchInstaller reads exactly the file this
            // request writes.
            setDestinationInExternalFilesDir(context, null, "ellelin-xr-update.apk")
            setAllowedOverMetered(true)
            setAllowedOverRoaming(false)
        }

        val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // The returned id is the only link between this call and the completion broadcast.
        val downloadId = manager.enqueue(request)

        Log.i(TAG, "downloadAndInstall: enqueued downloadId=$downloadId url=$url")

        // Only the first of {receiver, timeout} to fire is allowed to report, so the caller's
        // onResult runs at most once.
        val resultDelivered = AtomicBoolean(false)

        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                // The broadcast fires for every download the system finishes, including those of
                // other apps; -1 for a missing extra never matches an enqueued id.
                val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
                if (id != downloadId) return
                // Loses to the timeout if it already fired, so a late broadcast cannot call
                // onResult a second time.
                if (!resultDelivered.compareAndSet(false, true)) return
                cancelTimeout()
                unregisterReceiver()

                // The broadcast is also sent when a download fails, so the status has to be read
                // back; a null cursor, no row or any status other than STATUS_SUCCESSFUL counts as
                // failure.
                val cursor = manager.query(DownloadManager.Query().setFilterById(downloadId))
                val success = cursor?.use { c ->
                    c.moveToFirst() && c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)) ==
                        DownloadManager.STATUS_SUCCESSFUL
                } ?: false

                if (!success) {
                    Log.e(TAG, "downloadAndInstall: download failed id=$downloadId")
                    onResult(false)
                    return
                }

                // Launching can throw, for example when no FileProvider matches the authority or
                // nothing handles the intent; this becomes false and is not passed to the caller.
                try {
                    launchInstaller(apkFile)
                    Log.i(TAG, "downloadAndInstall: installer launched")
                    onResult(true)
                } catch (e: Exception) {
                    Log.e(TAG, "downloadAndInstall: failed to launch installer", e)
                    onResult(false)
                }
            }
        }
        downloadReceiver = receiver
        // ACTION_DOWNLOAD_COMPLETE is sent by the download provider, another app, so the receiver is exported.
        context.registerReceiver(receiver, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), Context.RECEIVER_EXPORTED)

        // Wins only if no broadcast arrived first.
        val timeout = Runnable {
            if (!resultDelivered.compareAndSet(false, true)) return@Runnable
            Log.e(
                TAG,
                "downloadAndInstall: timed out after ${DOWNLOAD_TIMEOUT_MS}ms waiting for " +
                    "ACTION_DOWNLOAD_COMPLETE (downloadId=$downloadId) - DownloadManager never " +
                    "reported completion",
            )
            unregisterReceiver()
            onResult(false)
        }
        timeoutRunnable = timeout
        timeoutHandler.postDelayed(timeout, DOWNLOAD_TIMEOUT_MS)
    }

    /**
     * Clears the field as well, so a second call has nothing to remove.
     */
    private fun cancelTimeout() {
        timeoutRunnable?.let { timeoutHandler.removeCallbacks(it) }
        timeoutRunnable = null
    }

    /**
     * Also used by owners to abandon a download. IllegalArgumentException from a receiver that is
     * already unregistered is ignored, so repeated calls are harmless.
     */
    fun unregisterReceiver() {
        cancelTimeout()
        downloadReceiver?.let {
            try { context.unregisterReceiver(it) } catch (_: IllegalArgumentException) { }
        }
        downloadReceiver = null
    }

    /**
     * The authority must match a FileProvider declared for this package. The read grant lets the
     * installer open the content URI, and NEW_TASK is required because the context may be the
     * application context rather than an Activity.
     */
    private fun launchInstaller(apkFile: File) {
        val authority = "${context.packageName}.fileprovider"
        val uri = FileProvider.getUriForFile(context, authority, apkFile)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }

    companion object {
        /**
         * Shows a dialog prompting the user to update and starts the update if confirmed.
         */
        fun promptAndUpdate(context: Context, update: UpdateInfo) {
            // The dialog is built on the caller's context, but the installer gets the application
            // context so the download can outlive that screen; a failure is only logged and the
            // user is not told.
            AlertDialog.Builder(context)
                .setTitle("Update available")
                .setMessage("A newer version of Ellelin XR is available (${update.currentVersion} -> ${update.latestVersion}).\n\nUpdate now?")
                .setPositiveButton("Update") { _, _ ->
                    val installer = ApkInstaller(context.applicationContext)
                    installer.downloadAndInstall(
                        url = update.downloadUrl,
                        onResult = { success ->
                            if (!success) {
                                Log.e(TAG, "promptAndUpdate: update failed")
                            }
                        },
                    )
                }
                .setNegativeButton("Later", null)
                .setCancelable(true)
                .show()
        }
    }
}
