/*
 * Turns a per-item key function into one indexed by list position.
 */
package dev.nortetra.app.ui.symbol

internal class RuleItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items.get(index))
}
