package music.hjfggzs.top.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import music.hjfggzs.top.data.model.Playlist

class PlaylistItemContent(
    private val items: List<Any?>,
    private val onShowPlaylist: (Playlist) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Every item must be a Playlist, or the cast throws.
        val playlist = items[index] as Playlist
        // A new click handler is built when the callback or the playlist changes, so a click
        // never shows an old playlist.
        val onClick = remember(playlist, onShowPlaylist) { ShowPlaylistAction(onShowPlaylist, playlist) }
        PlaylistCardH(playlist = playlist, onClick = onClick)
    }
}
