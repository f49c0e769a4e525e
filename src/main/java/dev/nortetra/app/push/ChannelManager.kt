package dev.nortetra.app.push

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationChannelGroup
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.net.Uri

/**
 * Applies a [ChannelPlan] to NotificationChannels. Channel config is baked in at creation, so a
 * change means recreate (old ones deleted). Grouped under one NotificationChannelGroup.
 */
class ChannelManager(private val context: Context) {

    private val nm = context.getSystemService(NotificationManager::class.java)

    /** Snapshot of currently-registered channels as plan inputs. */
    fun existing(): List<ExistingChannel> = nm.notificationChannels.map {
        // A channel with no sound is recorded as null, not as the string "null".
        ExistingChannel(it.id, it.sound?.toString(), it.canBypassDnd())
    }

    /** Apply the plan: create the group, delete and create channels as planned. No-op when empty. */
    fun apply(plan: ChannelPlan) {
        // An empty plan returns before the group is created, so an unchanged setup makes no calls.
        if (plan.isEmpty) return
        nm.createNotificationChannelGroup(NotificationChannelGroup(GROUP_ID, "Alerts"))
        // Deletions run before any creates.
        plan.delete.forEach { nm.deleteNotificationChannel(it) }
        plan.create.forEach { spec ->
            val channel = NotificationChannel(spec.id, spec.label, spec.importance).apply {
                description = spec.description
                // The "system" spec is created without a group; every other spec joins GROUP_ID.
                if (spec.name != "system") group = GROUP_ID
                if (spec.sound != null) {
                    setSound(
                        Uri.parse(spec.sound),
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build(),
                    )
                } else {
                    // Sound is cleared explicitly so the channel stays silent instead of taking a
                    // default sound.
                    setSound(null, null)
                }
                enableVibration(spec.vibration != null)
                if (spec.vibration != null) vibrationPattern = spec.vibration
                // Lights are enabled only for the "critical" and "high" specs.
                enableLights(spec.name == "critical" || spec.name == "high")
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                // Bypass is requested only when notification policy access is granted. Otherwise
                // the spec's bypassDnd flag has no effect.
                if (spec.bypassDnd && nm.isNotificationPolicyAccessGranted) setBypassDnd(true)
            }
            nm.createNotificationChannel(channel)
        }
    }

    fun channelExists(id: String): Boolean = nm.getNotificationChannel(id) != null

    companion object {
        const val GROUP_ID = "nortetra.alerts"
    }
}
