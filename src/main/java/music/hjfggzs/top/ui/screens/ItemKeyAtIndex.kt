/*
 * Maps an index to the key of the item at it.
 */
package music.hjfggzs.top.ui.screens

private class ItemKeyAtIndex(
    private val key: (Any?) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
