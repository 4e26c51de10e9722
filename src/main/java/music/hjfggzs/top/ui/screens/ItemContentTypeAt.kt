/*
 * Turns a per-item contentType function into a per-index one by passing items[index] to it.
 */
package music.hjfggzs.top.ui.screens

internal class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items.get(index))
    }
}
