package dev.nortetra.app

import android.app.Application

import dev.nortetra.app.data.AlertsRepository
import dev.nortetra.app.data.MarketRepository
import dev.nortetra.app.data.RulesRepository
import dev.nortetra.app.data.SessionRepository
import dev.nortetra.app.data.WatchlistRepository
import dev.nortetra.app.data.api.LiveSocket
import dev.nortetra.app.data.api.NortetraApi
import dev.nortetra.app.data.db.NortetraDb
import dev.nortetra.app.data.prefs.AppPrefs
import dev.nortetra.app.data.prefs.Prefs
import dev.nortetra.app.data.prefs.ToneChoice
import dev.nortetra.app.push.ChannelManager
import dev.nortetra.app.push.ChannelPlanner
import dev.nortetra.app.push.Notifier
import dev.nortetra.app.push.Tones
import dev.nortetra.app.push.Work

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

class AppGraph(private val app: Application) {

  /**
   * SupervisorJob keeps one failing child coroutine from cancelling the others sharing this scope.
   */
  val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

  val prefs: Prefs = Prefs(app, scope)

  // Persisted server clock offset, handed to the API client
  val clock = PersistedClockOffset(app)

  /**
   * URL and token are read through lambdas on every call, so prefs changes apply without
   * rebuilding the client; the token is null whenever signed out.
   */
  val api: NortetraApi =
      NortetraApi(
          { prefs.state.value.serverUrl },
          { prefs.state.value.let { if (it.signedIn) it.token else null } },
          clock.offset,
      )
  val socket: LiveSocket =
      LiveSocket(api, { prefs.state.value.serverUrl }, {
        prefs.state.value.let { if (it.signedIn) it.token else null }
      }, scope)

  val db: NortetraDb by lazy { NortetraDb.build(app) }

  val notifier: Notifier = Notifier(app)
  val channels: ChannelManager = ChannelManager(app)

  val alerts: AlertsRepository by lazy {
    AlertsRepository(api, db, prefs, socket, notifier, scope)
  }
  val market: MarketRepository by lazy { MarketRepository(api, socket) }
  val watchlist: WatchlistRepository by lazy { WatchlistRepository(api, db, scope, socket) }
  val rules: RulesRepository by lazy { RulesRepository(api, db) }
  val session: SessionRepository by lazy { SessionRepository(api, prefs) }

  val pendingRoute = MutableStateFlow<String?>(null)

  // Creates the channels once prefs are loaded, then re-registers the device
  // whenever the sign-in state or push token changes
  fun start() {
    // This collect never completes, so the coroutine lives as long as the scope.
    scope.launch {
      // Make sure preferences have loaded before inspecting
      val loaded = prefs.flow.first()
      // Runs only after the first prefs emission, so the plan reads loaded values.
      ensureChannels(loaded)
      // The pair is compared as a whole, so registration is only reconsidered when sign-in or the
      // push token actually changes, and skipped when that token is already the registered one.
      prefs.flow.map { it.signedIn to it.fcmToken }.distinctUntilChanged().collect { (signedIn, token) ->
        if (signedIn && token != null && token != prefs.state.value.registeredToken) {
          Work.registerDevice(app)
        }
      }
    }
  }

  // Plans the channels from the current prefs and applies the plan
  fun ensureChannels(current: AppPrefs = prefs.state.value) {
    val plan = ChannelPlanner.plan(channels.existing(),
        ChannelPlanner.desired(current, ::defaultTone, ::soundUri))
    channels.apply(plan)
  }

  /** Save a channel's tone and bump its version so the channel is recreated. */
  suspend fun setTone(channel: String, tone: ToneChoice) {
    // Read the persisted prefs, not the StateFlow value, so we bump from the
    // persisted version
    val latest = prefs.flow.first()
    // The next version is picked against the channel ids already on the device, not just the
    // stored number.
    val nextVersion = ChannelPlanner.nextVersion(
        channel, latest.channelVersion(channel), channels.existing().map { it.id })
    prefs.setTone(channel, tone, nextVersion)
    // Re-plan from the freshly saved prefs
    val current = prefs.flow.first()
    channels.apply(ChannelPlanner.plan(channels.existing(),
        ChannelPlanner.desired(current, ::defaultTone, ::soundUri)))
  }

  /**
   * Toggle the Critical "bypass DND" opt-in. Changing a channel setting needs a
   * recreation; bump only `critical` and re-plan so other channels aren't recreated.
   */
  suspend fun setCriticalBypassDnd(enabled: Boolean) {
    // The opt-in is saved before the version bump so the re-plan below sees both.
    prefs.setCriticalBypassDnd(enabled)
    val latest = prefs.flow.first()
    val nextVersion = ChannelPlanner.nextVersion(
        "critical", latest.channelVersion("critical"), channels.existing().map { it.id })
    prefs.setChannelVersion("critical", nextVersion)
    channels.apply(ChannelPlanner.plan(channels.existing(),
        ChannelPlanner.desired(prefs.flow.first(), ::defaultTone, ::soundUri)))
  }

  /**
   * getValue throws for a channel name missing from DEFAULT_FOR_CHANNEL.
   */
  fun defaultTone(channel: String): ToneChoice =
      ToneChoice.Bundled(Tones.DEFAULT_FOR_CHANNEL.getValue(channel))

  // Returns null for Silent, so the channel is created without a sound.
  fun soundUri(tone: ToneChoice): String? = when (tone) {
    is ToneChoice.Bundled ->
        Tones.uri(app, tone.key).toString()
    is ToneChoice.System -> tone.uri
    ToneChoice.Silent -> null
  }

}
