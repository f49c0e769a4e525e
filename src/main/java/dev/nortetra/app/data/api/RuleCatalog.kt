/*
 * Serializable holder of four required lists: SignalSpec entries plus plain string scopes,
 * sessions and severities.
 */
package dev.nortetra.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class RuleCatalog(
    val signals: List<SignalSpec>,
    val scopes: List<String>,
    val sessions: List<String>,
    val severities: List<String>,
)
