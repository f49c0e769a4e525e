package dev.nortetra.app.ui.rules

/**
 * A condition tree split into a [combinator], its [leaves] and an optional raw [advancedJson] form.
 */
internal data class ParsedConditions(
    val combinator: Combinator,
    val leaves: List<CondForm>,
    val advancedJson: String?,
)
