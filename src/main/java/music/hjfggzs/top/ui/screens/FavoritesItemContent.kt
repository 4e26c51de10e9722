/*
 * Renders one favorite song row, and emits nothing when the favorite has no song data. Missing or
 * non-positive rid and id are filled in from the favorite's item id. Unfavoriting goes through the
 * library view model. A tap plays the song with a queue rebuilt from all song favorites.
 */
package music.hjfggzs.top.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import music.hjfggzs.top.data.model.FavoriteItem
import music.hjfggzs.top.viewmodel.LibraryViewModel
import music.hjfggzs.top.viewmodel.PlayerViewModel

class FavoritesItemContent(
    private val items: List<FavoriteItem>,
    private val libraryVM: LibraryViewModel,
    private val songFavorites: List<FavoriteItem>,
    private val playerVM: PlayerViewModel
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val fav = items[index]
        // The early return leaves this index without content.
        val song = fav.data ?: return
        // fall back to the favorite's item id when rid/id is not positive
        val fixedSong = song.copy(
            rid = song.rid?.takeIf { it > 0 } ?: fav.itemId,
            id = if (song.id > 0) song.id else fav.itemId
        )
        // The creation time is cut to at most its first ten characters.
        FavoriteSongRow(
            song = fixedSong,
            createdAt = fav.createdAt.take(10),
            onUnfavorite = {
                val id = fav.itemId.takeIf { it > 0 } ?: song.rid?.takeIf { it > 0 } ?: song.id
                libraryVM.toggleFavorite(id, song)
            },
            onClick = {
                // rebuild the play queue from all song favorites with fixed ids
                val fixedList = songFavorites.mapNotNull { 
                    it.data?.let { s-> 
                        s.copy(
                            rid = s.rid?.takeIf { it > 0 } ?: it.itemId,
                            id = if (s.id > 0) s.id else it.itemId
                        ) 
                    } 
                }
                val idx = songFavorites.indexOf(fav).coerceAtLeast(0)
                playerVM.playSong(
                    song = fixedSong, 
                    playlist = fixedList, 
                    index = idx
                )
            }
        )
    }
}
