/*
 * Click action bound to one history entry that asks the library view model to remove it.
 */
package music.hjfggzs.top.ui.screens

import music.hjfggzs.top.data.model.HistoryItem
import music.hjfggzs.top.viewmodel.LibraryViewModel

internal class HistoryRemoveAction(
    private val libraryVM: LibraryViewModel,
    private val his: HistoryItem
) : () -> Unit {
    override fun invoke() {
        libraryVM.removeHistoryItem(his)
    }
}
