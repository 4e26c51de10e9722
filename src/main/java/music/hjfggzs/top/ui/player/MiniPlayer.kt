/*
 * Draws a compact bar for PlayerViewModel's current song, with cover, title, artist, a play/pause
 * toggle and a skip-next button. The whole card opens the full player through onOpenFullPlayer,
 * while the two buttons call the view model directly. It reads only currentSong and isPlaying.
 */
package music.hjfggzs.top.ui.player

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import music.hjfggzs.top.ui.theme.LocalFeiniaoUi
import music.hjfggzs.top.viewmodel.PlayerViewModel

/**
 * 迷你播放器：封面、歌名、歌手、播放/暂停与下一首。没有加载歌曲时什么也不显示；点击打开全屏播放器。
 */
@Composable
fun MiniPlayer(
    playerVM: PlayerViewModel,
    onOpenFullPlayer: () -> Unit
) {
    val song by playerVM.currentSong.collectAsState()
    val isPlaying by playerVM.isPlaying.collectAsState()
    // Both flows are collected before this early return, so the bar stays subscribed while hidden
    // and reappears with the next song.
    val current = song ?: return

    // The card is translucent, with its alpha taken from the theme's glassAlpha. Its click covers
    // the whole card except where the icon buttons take the touch.
    Surface(
        onClick = onOpenFullPlayer,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.surfaceContainer.copy(alpha = LocalFeiniaoUi.current.glassAlpha)
    ) {
        Row(
            modifier = Modifier.padding(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // pic is preferred; cover is used only when pic is empty.
            AsyncImage(
                model = current.pic.ifEmpty { current.cover },
                contentDescription = null,
                modifier = Modifier.size(44.dp).clip(MaterialTheme.shapes.small),
                contentScale = ContentScale.Crop
            )
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the texts the space left between the cover and the buttons, so long
            // names end in an ellipsis instead of pushing the buttons off.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = current.name,
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Text(
                    text = current.artist,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // Both the icon and its spoken label follow isPlaying.
            IconButton(onClick = { playerVM.togglePlayPause() }) {
                Icon(
                    if (isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
                    contentDescription = if (isPlaying) "暂停" else "播放"
                )
            }
            // Skips to the next song without opening the full player.
            IconButton(onClick = { playerVM.playNext() }) {
                Icon(Icons.Default.SkipNext, contentDescription = "下一首")
            }
        }
    }
}
