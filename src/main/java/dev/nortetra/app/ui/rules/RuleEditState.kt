/*
 * Holds the rule editor's form, catalog, busy flags and messages as one immutable snapshot,
 * starting with loading set.
 */
package dev.nortetra.app.ui.rules

import dev.nortetra.app.data.api.RuleCatalog

data class RuleEditState(
    val form: RuleForm = RuleForm(),
    val catalog: RuleCatalog? = null,
    val loading: Boolean = true,
    val saving: Boolean = false,
    val deleting: Boolean = false,
    val testing: Boolean = false,
    val errors: List<String> = emptyList(),
    val error: String? = null,
    val testResult: String? = null,
) {
    /**
     * Recomputed on each read: true exactly when form.id is null.
     */
    val isNew: Boolean get() = form.id == null
}
