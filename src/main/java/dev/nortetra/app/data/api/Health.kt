/*
 * Holds one decoded health snapshot, built from nested per-section health objects.
 */
package dev.nortetra.app.data.api

import kotlinx.serialization.Serializable

/**
 * Only now must be present; missing keys decode to defaults, so session becomes closed.
 */
@Serializable
data class Health(
    val now: Long,
    val version: String = "",
    val session: String = "closed",
    val md: MdHealth = MdHealth(),
    val ibkr: IbkrHealth = IbkrHealth(),
    val fcm: FcmHealth = FcmHealth(),
    val dispatch: DispatchHealth = DispatchHealth(),
)
