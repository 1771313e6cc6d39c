/*
 * Sets up logging when the process starts: OtlpLogger is initialised before its first use, and a
 * process-wide uncaught-exception handler sends the crash to OtlpLogger, flushes it and waits
 * briefly before handing the exception to the handler that was installed before.
 */
package app.ellelin.xr

import android.app.Application
import android.util.Log

private const val TAG = "EllelinXrApplication"

class EllelinXrApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        OtlpLogger.init()
        Log.i(TAG, "EllelinXrApplication started")
        OtlpLogger.info("Application started", mapOf(
            "component" to TAG,
            "versionName" to BuildConfig.VERSION_NAME,
        ))

        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                OtlpLogger.error("Uncaught exception on thread ${thread.name}", throwable)
                OtlpLogger.flushNow()
                // Give the flush time to go out before the process dies.
                Thread.sleep(500)
            } catch (_: Exception) {
                // Never prevent the real crash from propagating
            }
            // Passing the exception on to the earlier handler lets the process crash as it would
            // without this hook.
            defaultHandler?.uncaughtException(thread, throwable)
        }
    }
}
