/*
 * Runs UpdateChecker.checkOnStartup against local UpdateServer instances and follows where it
 * leads: a dialog, a download and an installer intent, or nothing at all. The server URL is passed
 * through a system property that is set for each run and cleared after each test. checkOnStartup
 * waits for the checker's background work and then idles the main looper, so results posted to the
 * main thread have run before any assertion.
 */
package app.ellelin.xr

import android.app.Activity
import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import java.io.File
import java.util.concurrent.ExecutorService
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import servers.DownloadHost
import servers.UpdateServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UpdateCheckTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val apk = "a small update".toByteArray()

    /** Runs the startup check against [url] to its end, then what it posted to the main thread. */
    private fun checkOnStartup(url: String) {
        System.setProperty("ellelin.update.url", url)
        val checker = UpdateChecker(app)
        checker.checkOnStartup(Robolectric.buildActivity(Activity::class.java).setup().get())
        // Waits on an empty task submitted to the checker's private executor, reached by
        // reflection, before the looper is idled.
        val executor = UpdateChecker::class.java.getDeclaredField("executor").apply { isAccessible = true }
        (executor.get(checker) as ExecutorService).submit {}.get()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @After
    fun clearUrl() {
        System.clearProperty("ellelin.update.url")
    }

    @Test
    fun aNewerVersionEndsInTheInstallerIntent() {
        // The server offers a version that the checker treats as newer than the build's, plus the
        // APK bytes.
        UpdateServer("2026.11.09.0800", apk).use { server ->
            checkOnStartup(server.versionUrl)
            // The positive button accepts the update and starts the download, which is posted to
            // the main looper.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            // Exactly one download is pending. Completing it and idling again delivers the
            // completion that starts the installer.
            assertEquals(1, DownloadHost.completeAll(app))
            shadowOf(Looper.getMainLooper()).idle()
        }
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        // The APK is handed over through the app's FileProvider authority, with a read grant on
        // the URI.
        assertEquals("content://app.ellelin.xr.fileprovider", "${intent.data!!.scheme}://${intent.data!!.authority}")
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The downloaded file in the external files dir holds the served bytes exactly.
        assertArrayEquals(apk, File(app.getExternalFilesDir(null), "ellelin-xr-update.apk").readBytes())
    }

    @Test
    fun anEqualVersionAMissingFieldOrAnHttpErrorEndQuietly() {
        // The three cases are: the build's own version, a missing version field, and a newer
        // version whose URL path no longer exists.
        UpdateServer(BuildConfig.VERSION_NAME, apk).use { checkOnStartup(it.versionUrl) }
        UpdateServer(null, apk).use { checkOnStartup(it.versionUrl) }
        UpdateServer("2027.1.1", apk).use { checkOnStartup(it.versionUrl.replace("xr-version.json", "missing")) }

        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        assertNull(shadowOf(app).nextStartedActivity)
        // Only the HTTP error case is checked in the log. The other two are checked solely by the
        // absence of a dialog and of an intent.
        assertTrue(ShadowLog.getLogsForTag("UpdateChecker").any { it.msg == "fetchVersionJson: HTTP 404" })
    }
}
