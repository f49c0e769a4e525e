package dev.nortetra.app.ui.settings

import android.app.DownloadManager
import android.content.IntentFilter
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.core.content.pm.PackageInfoCompat

/**
 * This build's version, "Check for updates", and when the server offers a newer build a
 * "Download" that hands the APK to DownloadManager; [DownloadReceiver] opens the install prompt
 * once it has finished.
 */
@Composable
fun AboutSection(s: SettingsState, model: SettingsViewModel) {
    val context = LocalContext.current
    val info = remember { context.packageManager.getPackageInfo(context.packageName, 0) }
    val versionCode = PackageInfoCompat.getLongVersionCode(info).toInt()
    val downloading = remember { mutableStateOf(false) }
    var downloadId by remember { mutableStateOf<Long?>(null) }
    // The receiver lives while a download is pending, keyed on its id.
    DisposableEffect(downloadId) {
        if (downloadId == null) {
            onDispose { }
        } else {
            val receiver = DownloadReceiver(downloadId, s, downloading)
            // DownloadManager broadcasts from the system, so the receiver must be exported.
            ContextCompat.registerReceiver(
                context, receiver, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), ContextCompat.RECEIVER_EXPORTED,
            )
            onDispose {
                // Unregistering a receiver that is not registered throws IllegalArgumentException.
                context.unregisterReceiver(receiver)
            }
        }
    }

    InfoRow("version ${info.versionName} ($versionCode)", "")
    val rel = s.release
    when {
        s.checkingUpdate -> InfoRow("Checking for updates…", "")
        s.updateError != null -> InfoRow("Update check failed", s.updateError)
        rel != null && SettingsLogic.updateAvailable(versionCode, rel) -> {
            InfoRow("Version ${rel.versionName} (${rel.versionCode}) available", rel.notes)
            ActionButton(if (downloading.value) "Downloading…" else "Download", enabled = !downloading.value) {
                downloading.value = true
                downloadId = UpdateInstaller.download(
                    context, SettingsLogic.absoluteUrl(s.serverUrl, rel.url), rel.versionName,
                )
            }
        }
        rel != null -> InfoRow("Up to date", "")
    }
    ActionButton("Check for updates", enabled = !s.checkingUpdate, onClick = model::checkForUpdate)
}
