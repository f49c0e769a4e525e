package dev.nortetra.app.data.api

import kotlinx.serialization.Serializable

/** Body shape for an error response. All fields are optional. */
@Serializable
data class ApiErrorBody(
    val error: String = "",
    val detail: String = "",
)
