/*
 * Registers the stored push token with the server when the user is signed in and a token exists.
 * The device label and a fixed version string go with it. On success the token is saved as
 * registered; any exception returns retry.
 */
package dev.nortetra.app.push

import android.content.Context
import android.os.Build
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import dev.nortetra.app.NortetraApplication

/** Registers the current FCM token (at-least-once via WorkManager). */
class RegisterDeviceWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {
    override suspend fun doWork(): Result {
        val graph = (applicationContext as NortetraApplication).appGraph
        val prefs = graph.prefs.state.value
        // No token yet counts as success; no retry is scheduled.
        val token = prefs.fcmToken ?: return Result.success()
        if (!prefs.signedIn) return Result.success()
        return try {
            graph.api.registerDevice(
                token,
                "${Build.MANUFACTURER} ${Build.MODEL}",
                "1.0.3 (103)",
            )
            // Recorded only after the server call returned without throwing.
            graph.prefs.setRegisteredToken(token)
            Result.success()
        } catch (_: Exception) {
            Result.retry()
        }
    }
}
