/*
 * A content-type function that returns null for every item it is given.
 */
package dev.nortetra.app.ui.symbol

internal object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
