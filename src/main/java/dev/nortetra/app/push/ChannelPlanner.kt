package dev.nortetra.app.push

import android.app.NotificationManager.IMPORTANCE_DEFAULT
import android.app.NotificationManager.IMPORTANCE_HIGH
import dev.nortetra.app.data.prefs.AppPrefs
import dev.nortetra.app.data.prefs.ToneChoice
import dev.nortetra.app.data.prefs.CHANNELS

/**
 * Which notification channels exist, how important they are, the ids they carry on the
 * device, and which channels to remove or create to match the current prefs.
 */
object ChannelPlanner {
    // Name and description shown in the system settings, per channel.
    private val LABELS = mapOf(
        "critical" to ("Critical alerts" to "Surges and halts. Heads-up; can bypass Do Not Disturb if enabled."),
        "high" to ("High alerts" to "Spikes and dumps. Heads-up."),
        "normal" to ("Normal alerts" to "Gaps and watchlist moves."),
        "info" to ("Info alerts" to "Watchlist volume, fills."),
        "system" to ("System" to "Feed or broker connection problems."),
    )

    // Vibration pattern per channel; info does not vibrate.
    private val VIBRATION: Map<String, LongArray?> = mapOf(
        "critical" to longArrayOf(0, 250, 120, 250, 120, 400),
        "high" to longArrayOf(0, 200, 100, 200),
        "normal" to longArrayOf(0, 180),
        "info" to null,
        "system" to longArrayOf(0, 120),
    )

    /**
     * The channels the prefs want now. Each uses the tone chosen in the prefs, or
     * [defaultTone] for that channel if none is set.
     */
    fun desired(prefs: AppPrefs, defaultTone: (String) -> ToneChoice, soundFor: (ToneChoice) -> String?): List<ChannelSpec> =
        CHANNELS.map { name ->
            val tone = prefs.tones[name] ?: defaultTone(name)
            // getValue throws if a name in CHANNELS has no label, so every channel needs an entry
            // here.
            val (label, description) = LABELS.getValue(name)
            // A missing entry also gives null, which means no vibration.
            val vibration = VIBRATION[name]
            ChannelSpec(
                name = name,
                version = prefs.channelVersion(name),
                label = label,
                description = description,
                importance = if (name == "critical" || name == "high") IMPORTANCE_HIGH else IMPORTANCE_DEFAULT,
                // A silent tone means no sound on the channel.
                sound = if (tone is ToneChoice.Silent) null else soundFor(tone),
                vibration = vibration,
                bypassDnd = name == "critical" && prefs.criticalBypassDnd,
            )
        }

    /**
     * The plan for what is on the device: the ids that parse as ours but are no longer
     * wanted ("[removeIds]"), and the wanted channels whose id is not on the device yet
     * ("[create]"). Channels whose id does not parse via [parseChannelId] are not touched.
     */
    fun plan(existing: List<ExistingChannel>, desired: List<ChannelSpec>): ChannelPlan {
        val wanted = desired.associateBy { it.id }
        // Ids that do not parse are left alone: never removed and never counted as present.
        val ours = existing.filter { parseChannelId(it.id) != null }
        // Only ids are compared, so a wanted channel already on the device stays as it is even if
        // its sound or vibration differ. A change needs a new version.
        val removeIds = ours.map { it.id }.filter { it !in wanted }

        val have = ours.map { it.id }
        val create = desired.filterNot { it.id in have }

        return ChannelPlan(removeIds, create)
    }

    /**
     * The next version for [name]: one above both [current] and every version of that
     * channel already on the device.
     */
    fun nextVersion(name: String, current: Int, existingIds: List<String>): Int {
        val top = existingIds.mapNotNull { parseChannelId(it) }
            .filter { (n, _) -> n == name }
            .maxOfOrNull { (_, version) -> version }
        // For example, current 2 with critical_v5 on the device gives 6. With no match and current
        // 0 it gives 1.
        return maxOf(current, top ?: 0) + 1
    }
}
