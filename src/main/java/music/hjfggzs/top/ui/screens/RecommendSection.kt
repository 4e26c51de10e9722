/*
 * Lays out recommended songs as a horizontally scrolling row of three-song columns, with each song
 * drawn by SongListItem and wired to player and library actions. It also supplies the shared
 * section header with an optional pill-shaped action. RecommendSection reads both State values
 * during composition, so it recomposes when recommendations or favourites change, and every song's
 * favourite flag is recomputed from the favourites list.
 */
package music.hjfggzs.top.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import music.hjfggzs.top.data.model.FavoriteItem
import music.hjfggzs.top.data.model.Song
import music.hjfggzs.top.viewmodel.LibraryViewModel
import music.hjfggzs.top.viewmodel.PlayerViewModel

@Composable
internal fun RecommendSection(
    recommendSongs: State<List<Song>>,
    favorites: State<List<FavoriteItem>>,
    playerVM: PlayerViewModel,
    libraryVM: LibraryViewModel
) {
    // 展示为多行列（每列3首）的横向滚动
    LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // 只展示最多 15 首推荐（5 列 * 每列 3 首）
        val songs = recommendSongs.value.take(15)
        // chunked(3) makes columns of up to three songs; with 7 songs the columns hold 3, 3 and 1,
        // so the last column is shorter.
        val cols = songs.chunked(3)
        // Each column is one lazy item, composed only when scrolled into view; an empty
        // recommendation list yields no items.
        items(cols.size) { colIdx ->
            val colSongs = cols[colIdx]
            // The fixed 280dp width gives every column the same width whatever its song titles.
            Column(modifier = Modifier.width(280.dp), verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
                colSongs.forEach { song ->
                    // 计算是否已收藏（与收藏列表比对）
                    // A favourite matches on rid when it is positive, otherwise on id, and only
                    // among "song" entries whose data is non-null. For example, with rid 0 and id
                    // 42 it matches itemId 42.
                    val isFav = favorites.value.filter { it.type == "song" && it.data != null }.any { it.itemId == (song.rid.takeIf { r -> r > 0 } ?: song.id) }
                    // Playback is queued from the full recommendSongs list, not the 15-song slice
                    // shown. The favourite toggle calls toggleFavorite whatever isFav is.
                    SongListItem(song = song, isFavorite = isFav, onClick = PlaySongAction(playerVM, song, recommendSongs), onFavoriteToggle = ToggleFavoriteAction(libraryVM, song))
                }
            }
        }
    }
}


/**
 * Draws the title on the left and, only when onAction is non-null, a tappable label on the right;
 * with null the row holds the title alone.
 */
@Composable
internal fun SectionHeader(title: String, actionLabel: String, onAction: (() -> Unit)? = null) {
    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
        Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        if (onAction != null) {
            // The background comes before clickable and padding, so both the tinted rounded pill
            // and the touch area include the 12×6 dp padding.
            Text(
                actionLabel,
                modifier = Modifier.background(MaterialTheme.colorScheme.primary.copy(alpha = 0.1f), RoundedCornerShape(14.dp)).clickable { onAction() }.padding(horizontal = 12.dp, vertical = 6.dp),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}
