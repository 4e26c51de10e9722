/*
 * Click handler that re-runs a search with its stored history string.
 */
package music.hjfggzs.top.ui.screens

internal class OpenHistoryItemAction(
    private val item: String,
    private val onSearch: (String) -> Unit
) : () -> Unit {
    override fun invoke() {
        onSearch(item)
    }
}
