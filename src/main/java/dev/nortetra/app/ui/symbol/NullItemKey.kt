/*
 * A key function that returns null for every item passed to it.
 */
package dev.nortetra.app.ui.symbol

internal object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
