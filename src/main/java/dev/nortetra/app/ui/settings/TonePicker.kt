/*
 * Renders a bottom sheet for choosing one channel's notification tone from the bundled tones, a
 * system sound or silence, and reports the choice through onPick as a ToneChoice. Bundled and
 * Silent rows report at once, while the system row launches the OS ringtone picker and reports
 * only when that picker returns a URI. All rows share one remembered preview player, which is
 * stopped both on dismiss and when the sheet leaves composition. Choosing a row does not call
 * onDismiss here.
 */
package dev.nortetra.app.ui.settings

import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.IntentCompat
import dev.nortetra.app.data.prefs.ToneChoice
import dev.nortetra.app.push.Tones
import dev.nortetra.app.ui.components.SectionHeader
import dev.nortetra.app.ui.theme.NortetraTheme
import dev.nortetra.app.ui.theme.Space

/**
 * The tone picker sheet for one channel: the bundled tones, "System sound…"
 * (chosen through the OS ringtone picker) and "Silent", plus a shortcut to the
 * system's notification settings for the channel.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Suppress("LongParameterList")
@Composable
fun TonePickerSheet(
    channel: String,
    channelId: String,
    current: ToneChoice,
    onDismiss: () -> Unit,
    onPick: (ToneChoice) -> Unit,
) {
    val colors = NortetraTheme.colors
    val context = LocalContext.current
    val preview = rememberTonePreviewPlayer()
    // skipPartiallyExpanded opens the sheet straight to full height instead of stopping at a
    // half-expanded state first.
    val sheet = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // The launcher is registered during composition because activity-result launchers cannot be
    // created inside a click handler. When the picker is cancelled, data or the extra is missing,
    // so uri is null and nothing is reported, leaving current unchanged.
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        val uri = result.data?.let {
            // IntentCompat gives the typed parcelable lookup on every API level, in place of the
            // older untyped getParcelableExtra.
            IntentCompat.getParcelableExtra(it, RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri::class.java)
        }
        if (uri != null) {
            // getRingtone may return null for a URI it cannot resolve, in which case the generic
            // title is stored with the choice.
            val title = RingtoneManager.getRingtone(context, uri)?.getTitle(context) ?: "System sound"
            onPick(ToneChoice.System(uri.toString(), title))
        }
    }

    // Dismissing stops any playing preview before handing off to onDismiss, so a tone does not
    // keep sounding after the sheet closes.
    ModalBottomSheet(
        onDismissRequest = {
            preview.stop()
            onDismiss()
        },
        sheetState = sheet,
        containerColor = colors.surfaceRaised,
    ) {
        Column(Modifier.padding(bottom = Space.L)) {
            // The header text comes from SettingsLogic.channelLabel, with " tone" appended.
            SectionHeader("${SettingsLogic.channelLabel(channel)} tone")

            // A bundled row counts as selected only when current is Bundled and its key equals
            // this tone's key.
            Tones.ALL.forEach { tone ->
                ToneRow(
                    label = tone.label,
                    selected = current is ToneChoice.Bundled && current.key == tone.key,
                    onSelect = { onPick(ToneChoice.Bundled(tone.key)) },
                    onPreview = { preview.playBundled(tone.key) },
                )
            }

            // system is non-null only when the current choice is a system sound. In that case its
            // stored title replaces the "System sound…" label and the row gets a preview button;
            // otherwise the row has none.
            val system = current as? ToneChoice.System
            ToneRow(
                label = system?.title ?: "System sound…",
                selected = current is ToneChoice.System,
                onSelect = {
                    val seed = system?.uri?.let(Uri::parse)
                    picker.launch(
                        Intent(RingtoneManager.ACTION_RINGTONE_PICKER).apply {
                            putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION)
                            // Passing the previously chosen URI lets the OS picker highlight it.
                            // When no system sound was chosen, the extra is null.
                            putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, seed)
                            // Hide the picker's own "Default" and "Silent" entries.
                            putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false)
                            putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false)
                        },
                    )
                },
                onPreview = system?.let { { preview.playSystem(Uri.parse(it.uri)) } },
            )

            // Silent has nothing to preview, so its row never shows a play button.
            ToneRow(
                label = "Silent",
                selected = current is ToneChoice.Silent,
                onSelect = { onPick(ToneChoice.Silent) },
                onPreview = null,
            )

            // The system looks the channel up by this app's package and channelId, so the id must
            // be the one the notification channel was created with.
            TextButton(
                onClick = {
                    context.startActivity(
                        Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS).apply {
                            putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                            putExtra(Settings.EXTRA_CHANNEL_ID, channelId)
                        },
                    )
                },
                modifier = Modifier.padding(start = Space.M),
            ) {
                Text("Open system channel settings", color = colors.accent, style = NortetraTheme.type.label)
            }
        }
    }
}

/**
 * The whole row and the radio button both call onSelect, so tapping the label or the button
 * selects the same way. The play button appears only when onPreview is non-null.
 */
@Composable
private fun ToneRow(
    label: String,
    selected: Boolean,
    onSelect: () -> Unit,
    onPreview: (() -> Unit)?,
) {
    val colors = NortetraTheme.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = Space.rowHeightOneLine)
            .clickable(onClick = onSelect)
            .padding(horizontal = Space.L),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(
            selected = selected,
            onClick = onSelect,
            colors = RadioButtonDefaults.colors(selectedColor = colors.accent),
        )
        Spacer(Modifier.width(Space.S))
        // weight(1f) gives the label all remaining width, which pushes the preview button to the
        // row's end.
        Text(
            label,
            modifier = Modifier.weight(1f),
            color = colors.textPrimary,
            style = NortetraTheme.type.body,
        )
        if (onPreview != null) {
            IconButton(onClick = onPreview) {
                Icon(
                    Icons.Filled.PlayArrow,
                    contentDescription = "Preview",
                    modifier = Modifier.width(24.dp),
                    tint = colors.accent,
                )
            }
        }
    }
}

/**
 * remember keeps one player across recompositions. DisposableEffect(Unit) runs once, so its
 * onDispose stops playback only when the sheet leaves composition.
 */
@Composable
private fun rememberTonePreviewPlayer(): TonePreviewPlayer {
    val context = LocalContext.current
    val player = remember { TonePreviewPlayer(context) }
    DisposableEffect(Unit) {
        onDispose { player.stop() }
    }
    return player
}
