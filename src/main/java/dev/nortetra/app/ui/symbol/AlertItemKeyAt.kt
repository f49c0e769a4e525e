/*
 * Turns a per-item key function into one looked up by list index.
 */
package dev.nortetra.app.ui.symbol

internal class AlertItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items.get(index))
}
