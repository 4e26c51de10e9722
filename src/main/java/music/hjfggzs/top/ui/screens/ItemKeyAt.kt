/*
 * Maps an index to a key by applying key to items[index].
 */
package music.hjfggzs.top.ui.screens

private class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items.get(index))
    }
}
