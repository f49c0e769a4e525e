package dev.nortetra.app.ui.rules

import dev.nortetra.app.data.api.RuleDto
import dev.nortetra.app.data.api.NortetraJson
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Conversions between the wire-shape [RuleDto] and the editor's flat form.
 */

internal fun RuleForm.toRuleDto(): RuleDto = RuleDto(
    id = id,
    name = name,
    scope = scope,
    symbol = if (scope == "symbol") symbol?.trim()?.uppercase()?.takeIf { it.isNotBlank() } else null,
    conditions = advancedConditionsJson?.let { NortetraJson.parseToJsonElement(it) }
        ?: buildConditions(combinator, conditions),
    severity = severity,
    toneChannel = toneChannel,
    cooldownS = cooldownS,
    session = RulesLogic.DEFAULT_SESSIONS.filter { it in sessions },          // keep the canonical order
    enabled = enabled,
    builtin = builtin,
)

internal fun RuleDto.toForm(): RuleForm {
    val parsed = parseConditions(conditions)
    return RuleForm(
        id = id,
        name = name,
        scope = scope,
        symbol = symbol,
        combinator = parsed.combinator,
        conditions = parsed.leaves,
        sessions = session.toSet(),
        cooldownS = cooldownS,
        severity = severity,
        toneChannel = toneChannel ?: severity,
        enabled = enabled,
        builtin = builtin,
        advancedConditionsJson = parsed.advancedJson,
    )
}

private fun parseConditions(el: JsonElement): ParsedConditions {
    // Any shape the flat editor can't show is kept verbatim as advancedJson, which toRuleDto then
    // sends back unchanged.
    val obj = el as? JsonObject ?: return ParsedConditions(Combinator.ALL, emptyList(), el.toString())
    return when {
        // "all" is checked before "any", so an object carrying both keys is read as ALL.
        obj.containsKey("all") -> parseGroup(obj["all"], Combinator.ALL, el)
        obj.containsKey("any") -> parseGroup(obj["any"], Combinator.ANY, el)
        obj.containsKey("signal") -> leafFrom(obj)?.let { ParsedConditions(Combinator.ALL, listOf(it), null) }
            ?: ParsedConditions(Combinator.ALL, emptyList(), el.toString())
        else -> ParsedConditions(Combinator.ALL, emptyList(), el.toString())
    }
}

private fun parseGroup(arrEl: JsonElement?, combinator: Combinator, original: JsonElement): ParsedConditions {
    val arr = arrEl as? JsonArray ?: return ParsedConditions(combinator, emptyList(), original.toString())
    // The returns inside this lambda leave parseGroup itself, so one non-object child, nested
    // group or leaf without a signal sends the whole original into advanced JSON with no leaves.
    val out = arr.mapNotNull { ch ->
        val cobj = ch as? JsonObject ?: return ParsedConditions(combinator, emptyList(), original.toString())
        if (cobj.containsKey("all") || cobj.containsKey("any")) return ParsedConditions(combinator, emptyList(), original.toString())
        leafFrom(cobj)
            ?: return ParsedConditions(combinator, emptyList(), original.toString())
    }
    return ParsedConditions(combinator, out, null)
}

private fun leafFrom(o: JsonObject): CondForm? {
    // A missing, null or non-primitive signal rejects the leaf. Other fields that aren't
    // primitives are read as absent.
    val signal = (o["signal"] as? JsonPrimitive)?.contentOrNull ?: return null
    if (signal == "halt") return CondForm(signal, null, "", "") // halt carries no window/op/value
    val window = (o["window"] as? JsonPrimitive)?.contentOrNull
    val op = (o["op"] as? JsonPrimitive)?.contentOrNull ?: ""
    val value = (o["value"] as? JsonPrimitive)?.contentOrNull ?: ""
    return CondForm(signal, window, op, value)
}

/**
 * Build conditions JSON: an empty group is `{all:[]}`; a SINGLE leaf is emitted BARE (never wrapped);
 * a group of 2+ wraps in its combinator.
 */
private fun buildConditions(combinator: Combinator, conditions: List<CondForm>): JsonElement = when {
    // This parses back as ALL with an empty leaf list.
    conditions.isEmpty() -> buildJsonObject { putJsonArray("all") { } }
    // A lone leaf is written bare and parses back as ALL, so a one-leaf ANY group reloads as ALL.
    conditions.size == 1 -> leafJson(conditions[0])
    else -> {
        val key = if (combinator == Combinator.ANY) "any" else "all"
        buildJsonObject { putJsonArray(key) { conditions.forEach { add(leafJson(it)) } } }
    }
}

/** A leaf serialised BARE (no window/op/value for halt; window only when non-blank). */
private fun leafJson(c: CondForm): JsonObject = buildJsonObject {
    put("signal", c.signal)
    if (c.signal != "halt") {
        if (!c.window.isNullOrBlank()) put("window", c.window)                    // omitted when blank
        put("op", c.op)
        // Non-numeric text becomes 0.0, so "1.5" gives 1.5 but "abc" or "" gives 0.0.
        put("value", c.value.toDoubleOrNull() ?: 0.0)                             // best-effort JSON number
    }
}
