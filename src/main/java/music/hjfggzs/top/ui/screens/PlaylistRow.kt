/*
 * Draws the recommended playlists as a horizontally scrolling row inside one item of an outer lazy
 * list. PlaylistRowContent supplies the cards in that row.
 */
package music.hjfggzs.top.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import music.hjfggzs.top.data.model.Playlist

internal class PlaylistRow(
    private val playlists: State<List<Playlist>>,
    private val onShowPlaylist: (Playlist) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
    ) {
        // The content function is reused across recompositions and rebuilt only when the State
        // holder or the callback changes. A new list still shows because the function reads the
        // State each time it runs.
        val rowContent = remember(playlists, onShowPlaylist) { PlaylistRowContent(playlists, onShowPlaylist) }
        LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            content = rowContent
        )
    }
}
