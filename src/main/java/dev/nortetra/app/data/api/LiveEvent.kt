/*
 * Sealed set of five live update kinds, so a `when` over LiveEvent can be exhaustive without an
 * else branch; each kind carries its own payload.
 */
package dev.nortetra.app.data.api

sealed interface LiveEvent {
    data class QuoteUpdate(val symbol: String, val price: Double, val chgPct: Double?, val ts: Long) : LiveEvent
    data class BarUpdate(val symbol: String, val bar: List<Double>) : LiveEvent
    data class AlertFired(val alert: AlertDto) : LiveEvent
    data class MoversUpdate(val movers: Movers) : LiveEvent
    data class HealthUpdate(val session: String, val state: String, val heartbeatAgeMs: Long?, val replay: Boolean) : LiveEvent
}
