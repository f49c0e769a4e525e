package dev.nortetra.app.data.api

import kotlinx.serialization.json.Json

/**
 * The one Json the whole client uses. Unknown keys from a newer server are skipped; defaults are
 * encoded, so a field equal to its default (e.g. enabled = true on a rule update) is still sent.
 */
val nortetraJson: Json = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
}
