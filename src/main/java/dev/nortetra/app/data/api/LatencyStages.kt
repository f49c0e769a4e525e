/*
 * Holds four optional Pctl values, one per stage, read from snake_case keys; an absent key leaves
 * that stage null instead of failing decoding.
 */
package dev.nortetra.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LatencyStages(
    @SerialName("provider_to_ingest") val providerToIngest: Pctl? = null,
    @SerialName("ingest_to_trigger") val ingestToTrigger: Pctl? = null,
    @SerialName("trigger_to_sent") val triggerToSent: Pctl? = null,
    @SerialName("sent_to_received") val sentToReceived: Pctl? = null,
)
