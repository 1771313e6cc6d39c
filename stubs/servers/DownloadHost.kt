// Stands in for the device's download service: Robolectric's DownloadManager only records what is enqueued, so this
// does the host's part for each pending request: fetches its URL to its destination, marks it successful and sends
// ACTION_DOWNLOAD_COMPLETE. The download service is another app, so the broadcast reaches only the receivers that take
// other apps' broadcasts (not registered with RECEIVER_NOT_EXPORTED).
package servers

import android.app.Application
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import java.io.File
import java.net.URL
import org.robolectric.Shadows.shadowOf

object DownloadHost {

    /** Completes every download enqueued and not completed yet; returns how many it completed. */
    fun completeAll(context: Context): Int {
        val manager = shadowOf(context.getSystemService(DownloadManager::class.java))
        var completed = 0
        for (id in 0L until manager.requestCount) {
            val request = shadowOf(manager.getRequest(id) ?: continue)
            if (request.status == DownloadManager.STATUS_SUCCESSFUL) continue
            val file = File(request.destination.path!!)
            URL(request.uri.toString()).openStream().use { input -> file.outputStream().use { input.copyTo(it) } }
            request.totalSize = file.length()
            request.bytesSoFar = file.length()
            request.status = DownloadManager.STATUS_SUCCESSFUL
            val intent = Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id)
            shadowOf(context.applicationContext as Application).registeredReceivers
                .filter { it.flags and Context.RECEIVER_NOT_EXPORTED == 0 && it.intentFilter.hasAction(intent.action) }
                .forEach { Handler(Looper.getMainLooper()).post { it.broadcastReceiver.onReceive(it.context, intent) } }
            completed++
        }
        return completed
    }
}
