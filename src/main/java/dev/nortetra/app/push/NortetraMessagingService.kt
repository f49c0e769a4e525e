/*
 * Handles incoming push messages and token refreshes. An alert payload becomes an alert entity
 * stamped with server time; non-test alerts are stored and also queue a receipt job, and a
 * notification is posted unless the symbol is muted. System and fill messages both post a plain
 * notification, with a missing title or body read as empty.
 */
package dev.nortetra.app.push

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import dev.nortetra.app.NortetraApplication
import dev.nortetra.app.data.fcmToEntity
import kotlinx.coroutines.runBlocking

class NortetraMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        val graph = (application as NortetraApplication).appGraph
        val now = System.currentTimeMillis()
        val serverNow = graph.api.clock.serverNow(now)
        val data = message.data
        val prefs = graph.prefs.state.value
        when (data["type"]) {
            "alert" -> {
                // A payload that fcmToEntity cannot turn into an alert is dropped with no
                // notification.
                val alert = fcmToEntity(data, serverNow) ?: return
                // Blocks the callback thread until the insert, the mute check and the notification
                // are done.
                runBlocking {
                    if (!alert.test) graph.db.alertDao().insertFromPush(alert)
                    // The mute check uses the device clock, while the stored alert uses server
                    // time.
                    val muted = graph.db.mutedDao().isMuted(alert.symbol, now)
                    if (!muted) graph.notifier.postAlert(alert, prefs)
                }
                if (!alert.test) Work.receipts(this)
            }
            "system" -> graph.notifier.postSystem(data["title"] ?: "", data["body"] ?: "", prefs)
            "fill" -> graph.notifier.postSystem(data["title"] ?: "", data["body"] ?: "", prefs)
        }
    }

    override fun onNewToken(token: String) {
        val graph = (application as NortetraApplication).appGraph
        // The token is saved before the registration work is enqueued.
        runBlocking { graph.prefs.setFcmToken(token) }
        Work.registerDevice(this)
    }
}
