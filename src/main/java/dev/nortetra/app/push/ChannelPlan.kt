package dev.nortetra.app.push

/** Pure channel-reconciliation plan — unit-testable with no Android deps. */
data class ChannelPlan(
    val delete: List<String>,
    val create: List<ChannelSpec>,
) {
    /**
     * True only when there is nothing to delete and nothing to create; apply returns early in that
     * case.
     */
    val isEmpty: Boolean get() = delete.isEmpty() && create.isEmpty()
}
