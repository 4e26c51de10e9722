/*
 * Renders one row of a lazy history list by looking up the entry at the given index and patching
 * its song's ids. It then wraps the row content in a swipe-to-remove container.
 */
package music.hjfggzs.top.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import music.hjfggzs.top.data.model.HistoryItem
import music.hjfggzs.top.viewmodel.LibraryViewModel
import music.hjfggzs.top.viewmodel.PlayerViewModel

internal class HistoryPageItemLambda(
    private val items: List<Any>,
    private val libraryVM: LibraryViewModel,
    private val playerVM: PlayerViewModel,
    private val scope: CoroutineScope,
    private val historyState: State<List<HistoryItem>>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // Every element of items must be a HistoryItem, because any other type fails this cast and
        // throws.
        val his = items[index] as HistoryItem
        // An entry whose data is null emits no UI, so that row renders empty.
        val song = his.data ?: return
        // Fall back to the history entry's id when the song carries no positive ids
        val fixedSong = song.copy(if (song.rid > 0) song.rid else his.itemId, if (song.id > 0) song.id else his.itemId)

        // Swiping the row runs a removal action bound to this entry and the library view model.
        SwipeToRemoveHistoryRow(
            his,
            HistoryRemoveAction(libraryVM, his)
        ) {
            HistoryRowContent(fixedSong, his, playerVM, scope, historyState, libraryVM)
        }
    }
}
