/*
 * Converts alert rules between the API's RuleDto and the stored RuleEntity, storing conditions as
 * JSON text and the session list as a comma-joined string, then parsing both back for the DTO.
 */
package dev.nortetra.app.data

import dev.nortetra.app.data.api.RuleDto
import dev.nortetra.app.data.api.nortetraJson
import dev.nortetra.app.data.db.RuleEntity

/**
 * A null id is stored as 0, and a missing tone channel falls back to the severity.
 */
fun RuleDto.toEntity(): RuleEntity = RuleEntity(
    id = id ?: 0,
    name = name,
    scope = scope,
    symbol = symbol,
    conditionsJson = conditions.toString(),
    severity = severity,
    toneChannel = toneChannel ?: severity,
    cooldownS = cooldownS,
    session = session.joinToString(","),
    enabled = enabled,
    builtin = builtin,
)

/**
 * Blank pieces are filtered out, so an empty stored session yields an empty list rather than one
 * blank entry.
 */
fun RuleEntity.toDto(): RuleDto = RuleDto(
    id = id,
    name = name,
    scope = scope,
    symbol = symbol,
    conditions = nortetraJson.parseToJsonElement(conditionsJson),
    severity = severity,
    toneChannel = toneChannel,
    cooldownS = cooldownS,
    session = session.split(",").filter { it.isNotBlank() },
    enabled = enabled,
    builtin = builtin,
)
