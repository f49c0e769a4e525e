/*
 * Posts the app's alert and system-health notifications: one live alert notification per symbol,
 * plus a digest summary when alerts bunch up. postAlert stops early when posting is not permitted.
 * It then builds a notification whose tap and action PendingIntents are keyed from the symbol,
 * folds that symbol's recent titles into an InboxStyle, and posts it with the symbol as tag. Only
 * then does it hand the alert to summarise. Two in-memory collections carry state between calls:
 * perSymbol (recent titles per symbol, cleared by cancelSymbol) and recent (timestamped digest
 * lines pruned to one minute). Both belong to the instance, so a new Notifier starts empty.
 */
package dev.nortetra.app.push

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import dev.nortetra.app.MainActivity
import dev.nortetra.app.R
import dev.nortetra.app.data.inQuietHours
import dev.nortetra.app.data.db.AlertEntity
import dev.nortetra.app.data.prefs.AppPrefs
import dev.nortetra.app.ibkr.IbkrLaunchActivity
import java.time.LocalTime
import kotlin.collections.ArrayDeque

/**
 * Owns all system-bar notification posting. Keeps a small in-memory ring so multiple
 * alerts within a short window collapse into a single digest summary per group.
 */
class Notifier(private val context: Context) {

    private val nm = NotificationManagerCompat.from(context)

    /**
     * Oldest entry at the front, newest at the back; summarise appends and prunes it, and nothing
     * else clears it.
     */
    private val recent = ArrayDeque<Pair<Long, String>>() // (time, line)
    /**
     * Titles per symbol, newest first and capped at five by postAlert; an entry lives until
     * cancelSymbol removes it.
     */
    private val perSymbol = HashMap<String, ArrayDeque<String>>()

    /**
     * Below API 33 notifications need no runtime permission, so this is true; from 33 on,
     * POST_NOTIFICATIONS must be granted.
     */
    fun canPost(): Boolean =
        Build.VERSION.SDK_INT < 33 ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Any severity other than the three named ones, including an unexpected spelling, gets the
     * fallback colour.
     */
    private fun color(severity: String): Int = when (severity) {
        "critical" -> 0xFFE15CF5.toInt()
        "high" -> 0xFFF5A524.toInt()
        "normal" -> 0xFF45B8F5.toInt()
        else -> 0xFF6B7480.toInt()
    }

    /**
     * Android matches PendingIntents by request code plus intent equality, ignoring extras, so
     * distinct request codes keep each symbol's intents separate; FLAG_UPDATE_CURRENT refreshes
     * the extras of a matching one.
     */
    private fun pi(requestCode: Int, intent: Intent, activity: Boolean): PendingIntent =
        if (activity) {
            PendingIntent.getActivity(
                context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        } else {
            PendingIntent.getBroadcast(
                context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        }

    /**
     * CLEAR_TOP with SINGLE_TOP lets an already running MainActivity receive the symbol instead of
     * a new copy being stacked.
     */
    fun symbolIntent(symbol: String): Intent =
        Intent(context, MainActivity::class.java).apply {
            action = ACTION_OPEN_SYMBOL
            putExtra(EXTRA_SYMBOL, symbol)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP
        }

    /**
     * Serialises concurrent alerts, because both perSymbol and recent are plain collections
     * mutated here and in summarise.
     */
    @Synchronized
    fun postAlert(alert: AlertEntity, prefs: AppPrefs, now: Long = System.currentTimeMillis()) {
        // A dropped alert never reaches the stack or the digest.
        if (!canPost()) return
        val chId = channelId(alert.channel, prefs.channelVersion(alert.channel))

        // Quiet hours + per-severity silence (critical may be allowed through).
        val nowMin = LocalTime.now().let { it.hour * 60 + it.minute }
        // nowMin counts minutes since local midnight (22:30 gives 1350). Quiet only silences the
        // notification; it is still posted. For example, a critical alert inside quiet hours with
        // quietAllowCritical set is not quiet.
        val quiet = inQuietHours(prefs.quietEnabled, prefs.quietStartMin, prefs.quietEndMin, nowMin) &&
            !(alert.severity == "critical" && prefs.quietAllowCritical)

        // Request codes key to key+4 keep the five PendingIntents for one symbol apart; the hash is
        // spaced by five so that neighbouring symbols' ranges do not overlap.
        val key = alert.symbol.hashCode() * 5
        // Per-symbol stacking (InboxStyle).
        val stack = perSymbol.getOrPut(alert.symbol) { ArrayDeque() }
        // Newest first, so the inbox lists the latest title on top; a sixth title for one symbol
        // pushes out its oldest.
        stack.addFirst(alert.title)
        while (stack.size > 5) stack.removeLast()

        // The six-hour timeout is 21,600,000 ms. The content tap and "Chart" open the same symbol
        // intent but use key and key+2 so they stay separate PendingIntents.
        val builder = NotificationCompat.Builder(context, chId)
            .setSmallIcon(R.drawable.ic_stat_nortetra)
            .setColor(color(alert.severity))
            .setContentTitle(alert.title + if (alert.test) " (test)" else "")
            .setContentText(alert.body)
            // Prefer the trigger time; fall back to now when it is unset.
            .setWhen(alert.triggeredAt.takeIf { it > 0 } ?: now)
            .setShowWhen(true)
            .setCategory(
                when (alert.severity) {
                    "critical" -> NotificationCompat.CATEGORY_ALARM
                    else -> NotificationCompat.CATEGORY_EVENT
                },
            )
            .setPriority(
                when (alert.severity) {
                    "critical", "high" -> NotificationCompat.PRIORITY_HIGH
                    else -> NotificationCompat.PRIORITY_DEFAULT
                },
            )
            .setAutoCancel(true)
            .setGroup(GROUP)
            .setSilent(quiet)
            .setOnlyAlertOnce(false)
            .setTimeoutAfter(6 * 60 * 60 * 1000L)
            .setContentIntent(pi(key, symbolIntent(alert.symbol), true))
            .addAction(
                0, "Open in IBKR",
                pi(key + 1, IbkrLaunchActivity.intent(context, alert.symbol), true),
            )
            .addAction(
                0, "Chart",
                pi(key + 2, symbolIntent(alert.symbol), true),
            )
            .addAction(
                0, "Mute 1h",
                pi(
                    key + 3,
                    Intent(context, ActionReceiver::class.java).apply {
                        // Mute goes to ActionReceiver, a broadcast receiver, which is why this
                        // PendingIntent is built with activity = false.
                        action = ActionReceiver.ACTION_MUTE
                        putExtra(EXTRA_SYMBOL, alert.symbol)
                    },
                    false,
                ),
            )

        // A symbol's first alert shows plain body text. From the second on, for example three
        // titles, the badge number is 3 and the three titles replace the body, newest first.
        if (stack.size > 1) {
            builder.setNumber(stack.size)
            val inbox = NotificationCompat.InboxStyle()
            stack.forEach { inbox.addLine(it) }
            inbox.setSummaryText(alert.symbol)
            builder.setStyle(inbox)
        }

        // Critical, full-screen — only when the user has it enabled and not quiet.
        if (alert.severity == "critical" && prefs.criticalFullScreen && !quiet) {
            // Uses request code key+4 so the full-screen intent does not overwrite the content
            // intent.
            builder.setFullScreenIntent(pi(key + 4, symbolIntent(alert.symbol), true), true)
        }

        // The tag is the symbol and the id is always NOTIF_ID, so each new alert replaces that
        // symbol's previous notification. If posting throws, the title has already been stacked
        // but summarise is skipped.
        try {
            nm.notify(alert.symbol, NOTIF_ID, builder.build())
        } catch (_: SecurityException) {
            return
        }
        summarise(alert, prefs, now)
    }

    /** 60s digest summary when more than 3 alerts arrive inside the window. */
    private fun summarise(alert: AlertEntity, prefs: AppPrefs, now: Long) {
        // With symbol "XYZ" and title "XYZ crossed 10", the line becomes "XYZ  crossed 10". The
        // time is the posting time, not triggeredAt.
        recent.addLast(now to "${alert.symbol}  ${alert.title.removePrefix(alert.symbol).trim()}")
        // Prunes strictly older than 60 s, so an entry exactly 60,000 ms old stays.
        while (recent.isNotEmpty() && now - recent.first().first > 60_000L) recent.removeFirst()
        // With alerts at 0, 10, 20 and 30 s, the fourth triggers a summary. At 75 s the first two
        // are pruned, leaving three, so no summary is posted, but the earlier one is not
        // cancelled.
        if (recent.size > 3) {
            val inbox = NotificationCompat.InboxStyle()
                .setSummaryText("${recent.size} alerts in the last minute")
            // Shows only the seven newest lines even when the count in the title is higher.
            recent.reversed().take(7).forEach { inbox.addLine(it.second) }
            // GROUP_ALERT_CHILDREN plus setSilent means the summary never sounds; only the
            // per-symbol children alert.
            val summary = NotificationCompat.Builder(
                context,
                channelId("info", prefs.channelVersion("info")),
            )
                .setSmallIcon(R.drawable.ic_stat_nortetra)
                .setContentTitle("${recent.size} alerts")
                .setStyle(inbox)
                .setGroup(GROUP)
                .setGroupSummary(true)
                .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
                .setSilent(true)
                .setAutoCancel(true)
                .build()
            try {
                // SUMMARY_TAG keeps this apart from the symbol-tagged notifications, and each
                // repost replaces the previous summary.
                nm.notify(SUMMARY_TAG, NOTIF_ID, summary)
            } catch (_: SecurityException) {}
        }
    }

    /** Surface a system-health notification. */
    fun postSystem(title: String, body: String, prefs: AppPrefs) {
        // Touches no shared state, so unlike postAlert it needs no synchronisation.
        if (!canPost()) return
        val notification = NotificationCompat.Builder(
            context,
            channelId("system", prefs.channelVersion("system")),
        )
            .setSmallIcon(R.drawable.ic_stat_nortetra)
            .setContentTitle(title)
            .setContentText(body)
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .setAutoCancel(true)
            .setContentIntent(
                pi(
                    SYSTEM_TAG.hashCode(),
                    Intent(context, MainActivity::class.java).apply {
                        // Carries no symbol extra; the action alone distinguishes it from
                        // ACTION_OPEN_SYMBOL taps.
                        action = ACTION_OPEN_HEALTH
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
                    },
                    true,
                ),
            )
            .build()
        try {
            // A fixed tag, so a newer system notification replaces the previous one.
            nm.notify(SYSTEM_TAG, NOTIF_ID, notification)
        } catch (_: SecurityException) {}
    }

    /**
     * After this, the symbol's next alert starts a fresh stack and shows plain text again; its
     * lines already in recent stay in the digest.
     */
    fun cancelSymbol(symbol: String) {
        nm.cancel(symbol, NOTIF_ID)
        perSymbol.remove(symbol)
    }

    companion object {
        const val SYSTEM_TAG = "nortetra.system"
        const val ACTION_OPEN_HEALTH = "dev.nortetra.app.OPEN_HEALTH"
        const val GROUP = "nortetra.alerts"
        const val SUMMARY_TAG = "nortetra.summary"
        /**
         * Shared by every tag, so notifications are told apart by tag alone.
         */
        const val NOTIF_ID = 1
        const val EXTRA_SYMBOL = "symbol"
        const val ACTION_OPEN_SYMBOL = "dev.nortetra.app.OPEN_SYMBOL"
    }
}
