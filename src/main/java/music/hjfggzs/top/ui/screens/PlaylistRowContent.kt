/*
 * Fills the row with up to eight playlist cards, and PlaylistItemContent draws each card.
 */
package music.hjfggzs.top.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.State
import music.hjfggzs.top.data.model.Playlist

internal class PlaylistRowContent(
    private val playlists: State<List<Playlist>>,
    private val onShowPlaylist: (Playlist) -> Unit,
) : Function1<LazyListScope, Unit> {
    override fun invoke(lazyRow: LazyListScope) {
        // Reading the State here follows list changes, and take(8) caps the count: 20 playlists
        // show 8, and 3 show 3.
        val items = playlists.value.take(8)
        val itemContent = PlaylistItemContent(items, onShowPlaylist)
        lazyRow.items(
            count = items.size,
            key = null,
            contentType = PlaylistItemContentType(PlaylistNoContentType, items),
            itemContent = { index -> itemContent(this, index) }
        )
    }
}
