/*
 * Renders one row for a cached audio entry: a leading thumbnail or placeholder icon, a text column
 * that takes the remaining width, and a trailing play icon. The branch depends on whether the
 * cache entry carries song metadata. Without that metadata, the row falls back to showing the raw
 * song id. The size text arrives already formatted and is only appended, never computed here.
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
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import music.hjfggzs.top.data.local.CacheManager
import music.hjfggzs.top.ui.theme.Primary

private class SongRowContent(
    private val cacheInfo: CacheManager.AudioCacheInfo,
    private val sizeText: String
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A cached entry may lack song metadata, and within this branch song is smart-cast to
            // non-null.
            if (cacheInfo.song != null) {
                // An empty pic falls back to cover, so pic "" with cover "x.jpg" loads x.jpg, and
                // Crop fills the clipped 48dp square.
                AsyncImage(
                    model = cacheInfo.song.pic.ifEmpty { cacheInfo.song.cover },
                    contentDescription = null,
                    modifier = Modifier.size(48.dp).clip(MaterialTheme.shapes.medium),
                    contentScale = ContentScale.Crop
                )
                Spacer(Modifier.width(12.dp))
                // weight(1f) gives the text column all leftover width, which keeps the play icon
                // pinned at the row's end.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = cacheInfo.song.name,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.titleSmall,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                    // Joins the artist, the upper-cased quality and the size with middle dots, so
                    // artist A, quality "flac" and size "3.2 MB" give "A · FLAC · 3.2 MB", kept to
                    // one ellipsized line.
                    Text(
                        text = "${cacheInfo.song.artist} · ${cacheInfo.quality.uppercase()} · $sizeText",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
            } else {
                Icon(
                    Icons.Default.MusicNote,
                    null,
                    modifier = Modifier.size(40.dp),
                    tint = Primary
                )
                Spacer(Modifier.width(12.dp))
                Column(modifier = Modifier.weight(1f)) {
                    // The song id labels the row instead, and these texts set no maxLines, unlike
                    // the metadata branch, so they can wrap.
                    Text(
                        text = "歌曲 ID: ${cacheInfo.songId}",
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.titleSmall
                    )
                    Text(
                        text = "${cacheInfo.quality.uppercase()} · $sizeText",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }

            // Drawn in both branches, and it has no click modifier of its own.
            Icon(
                Icons.Default.PlayArrow,
                null,
                modifier = Modifier.size(24.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}
