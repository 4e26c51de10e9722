package music.hjfggzs.top.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import music.hjfggzs.top.data.model.HistoryItem
import music.hjfggzs.top.data.model.Song
import music.hjfggzs.top.viewmodel.LibraryViewModel
import music.hjfggzs.top.viewmodel.PlayerViewModel

@Composable
internal fun HistoryRowContent(
    fixedSong: Song,
    his: HistoryItem,
    playerVM: PlayerViewModel,
    scope: CoroutineScope,
    history: State<List<HistoryItem>>,
    libraryVM: LibraryViewModel
) {
    ProfileSongRow(fixedSong, his.playedAt.takeLast(19)) {
        val fixedList = history.value
            .mapNotNull { h -> h.data?.let { s -> s.copy(rid = if (s.rid > 0) s.rid else h.itemId, id = if (s.id > 0) s.id else h.itemId) } }
        // Counted among the entries with song data, as fixedList is; indexOf gives -1 if the item
        // is absent, so playback then starts at 0.
        playerVM.playSong(fixedSong, fixedList, history.value.filter { it.data != null }.indexOf(his).coerceAtLeast(0))
        // History reloads 800 ms after playback starts.
        scope.launch { delay(800); libraryVM.loadHistory() }
    }
}
