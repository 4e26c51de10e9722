/*
 * Shows one user-created playlist: a top bar with back, edit and delete, then a lazy list holding
 * a header (cover, name, description, song count, play-all) and one row per song. The playlist
 * object is only read here, never changed. Playback goes through PlayerViewModel with the
 * playlist's own song list as the queue. Favourite state comes from LibraryViewModel's favorites
 * flow, so each row's heart follows it.
 */
package music.hjfggzs.top.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import music.hjfggzs.top.data.model.MyPlaylist
import music.hjfggzs.top.viewmodel.LibraryViewModel
import music.hjfggzs.top.viewmodel.PlayerViewModel

/**
 * 我创建的歌单详情：封面、名称、简介与歌曲数，歌曲列表（点击在本歌单队列中播放）与播放全部，
 * 以及返回、编辑、删除。
 */
@Composable
fun PlaylistDetailPage(
    playlist: MyPlaylist,
    playerVM: PlayerViewModel,
    libraryVM: LibraryViewModel,
    onBack: () -> Unit,
    onEditPlaylist: () -> Unit,
    onDeletePlaylist: () -> Unit
) {
    // Collected as state, so any change to the favourites list recomposes the rows and refreshes
    // every heart.
    val favorites by libraryVM.favorites.collectAsState()
    val songs = playlist.songs
    // Same rule as MyPlaylistRow: description first, desc when it is null or blank.
    val desc = playlist.description.takeIf { !it.isNullOrBlank() } ?: playlist.desc

    Column(modifier = Modifier.fillMaxSize()) {
        // The weighted Spacer takes all free width, so back stays on the left and edit and delete
        // sit together at the right edge.
        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }
            Spacer(Modifier.weight(1f))
            IconButton(onClick = onEditPlaylist) { Icon(Icons.Default.Edit, contentDescription = "编辑歌单") }
            IconButton(onClick = onDeletePlaylist) { Icon(Icons.Default.Delete, contentDescription = "删除歌单") }
        }
        // The 80dp of bottom content padding plus the 20dp Spacer item at the end leave empty
        // scroll space below the last song.
        LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 80.dp)) {
            item {
                Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    AsyncImage(model = playlist.cover, contentDescription = null,
                        modifier = Modifier.size(112.dp).clip(MaterialTheme.shapes.large), contentScale = ContentScale.Crop)
                    Spacer(Modifier.width(16.dp))
                    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(playlist.name, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold,
                            maxLines = 2, overflow = TextOverflow.Ellipsis)
                        // The description line is dropped entirely when the chosen text is blank,
                        // so the name then sits directly over the song count.
                        if (desc.isNotBlank()) Text(desc, style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 3, overflow = TextOverflow.Ellipsis)
                        Text("${songs.size}首", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
                // Play-all starts the first song with the whole list as the queue and index 0. The
                // button is disabled on an empty list, which keeps songs[0] from being reached.
                Button(
                    onClick = { playerVM.playSong(songs[0], songs, 0) },
                    enabled = songs.isNotEmpty(),
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
                ) {
                    Icon(Icons.Default.PlayArrow, contentDescription = null)
                    Spacer(Modifier.width(4.dp))
                    Text("播放全部")
                }
            }
            // The empty hint is a separate item after the header, so the header and the disabled
            // play-all button still show for an empty playlist.
            if (songs.isEmpty()) item {
                Text("歌单里还没有歌曲", modifier = Modifier.fillMaxWidth().padding(32.dp), textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // The index given here is the song's position in songs, so a tap plays that song
            // inside the same queue at that position; for example, index 3 starts the fourth song.
            itemsIndexed(songs) { index, song ->
                // A favourite matches on rid when positive, else id, as ToggleFavoriteAction sends it.
                val songId = song.rid.takeIf { it > 0 } ?: song.id
                SongListItem(
                    song = song,
                    isFavorite = favorites.any { it.itemId == songId },
                    onClick = { playerVM.playSong(song, songs, index) },
                    onFavoriteToggle = ToggleFavoriteAction(libraryVM, song),
                    modifier = Modifier.padding(horizontal = 16.dp)
                )
            }
            item { Spacer(Modifier.height(20.dp)) }
        }
    }
}
