/*
 * Composable function object for one queue row: a leading marker, then the song name over the
 * artist, with the current song set apart by a note icon, Primary color and a bold title.
 */
package music.hjfggzs.top.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import music.hjfggzs.top.data.model.Song
import music.hjfggzs.top.ui.theme.Primary

internal class QueueSheetSongRow(
    private val isCurrent: Boolean,
    private val idx: Int,
    private val song: Song,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 序号或播放标识
            if (isCurrent) {
                // For the current song a 20dp note icon replaces the position number.
                Icon(Icons.Default.MusicNote, null, modifier = Modifier.size(20.dp), tint = Primary)
            } else {
                // Positions are 1-based, so idx 0 shows "1"; centered text in a fixed 24dp box
                // keeps, for example, 9 and 10 in the same column.
                Text(
                    text = "${idx + 1}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.width(24.dp)
                )
            }
            Spacer(Modifier.width(8.dp))
            // 歌名和歌手
            Column(modifier = Modifier.weight(1f)) {
                // Inside the weighted column, which takes the width left after the marker and the
                // 8dp gap, the title wraps freely since no maxLines is set.
                Text(
                    text = song.name,
                    style = MaterialTheme.typography.titleSmall,
                    color = if (isCurrent) Primary else MaterialTheme.colorScheme.onSurface,
                    fontWeight = if (isCurrent) FontWeight.Bold else FontWeight.Normal
                )
                // The artist line keeps the neutral color and weight; only the title marks the
                // current song.
                Text(
                    text = song.artist,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}
