/*
 * Turns a per-item content-type function into one looked up by list index.
 */
package dev.nortetra.app.ui.symbol

internal class AlertItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items.get(index))
}
