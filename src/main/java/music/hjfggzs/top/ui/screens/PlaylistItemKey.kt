/*
 * Looks up the computed key of the item at a list index.
 */
package music.hjfggzs.top.ui.screens

class PlaylistItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
