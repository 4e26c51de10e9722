/*
 * Renders one row of a lazy list of cached audio files, picked from the items list by its index.
 * The byte size is turned into a short text, and the row is wrapped in a swipe-to-remove container
 * whose remove action is bound to that entry and the library view model. Tapping the row's surface
 * runs a play action built from the same entry, the player view model and the cached songs state.
 * Each index passed in must lie within the items list.
 */
package music.hjfggzs.top.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import music.hjfggzs.top.data.local.CacheManager
import music.hjfggzs.top.ui.theme.LocalFeiniaoUi
import music.hjfggzs.top.viewmodel.LibraryViewModel
import music.hjfggzs.top.viewmodel.PlayerViewModel

class CachedSongsItemContent(
    private val items: List<CacheManager.AudioCacheInfo>,
    private val libraryVM: LibraryViewModel,
    private val playerVM: PlayerViewModel,
    private val cachedSongsState: State<List<CacheManager.AudioCacheInfo>>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val info = items[index]
        // Thresholds are inclusive and use powers of 1024, with one decimal place from the default
        // locale: 1572864 gives "1.5 MB", exactly 1024 gives "1.0 KB", and 500 gives "500 B".
        val sizeStr = when {
            info.size >= 1024 * 1024 -> "%.1f MB".format(info.size / (1024.0 * 1024.0))
            info.size >= 1024 -> "%.1f KB".format(info.size / 1024.0)
            else -> "${info.size} B"
        }

        // The remove action and the row content are both tied to this same entry, so a swipe
        // removes exactly the item drawn in the row.
        SwipeToRemoveCachedRow(
            info = info,
            onRemove = RemoveCachedSongAction(info, libraryVM),
            content = { CachedSongSurfaceContent(info, sizeStr) }
        )
    }

    @Composable
    private fun CachedSongSurfaceContent(info: CacheManager.AudioCacheInfo, sizeStr: String) {
        // The play action is a function object, so it is passed straight to clickable; the cached
        // songs state goes to it unread here.
        val playAction = PlayCachedSongAction(info, playerVM, cachedSongsState)
        // The container is translucent, using the theme's glass alpha, with a faint border at 10%
        // of the outline color and no elevation.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 2.dp)
                .clickable(onClick = playAction),
            shape = MaterialTheme.shapes.large,
            color = MaterialTheme.colorScheme.surfaceContainer.copy(alpha = LocalFeiniaoUi.current.glassAlpha),
            tonalElevation = 0.dp,
            shadowElevation = 0.dp,
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.1f))
        ) {
            Row(
                modifier = Modifier.padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // cover or music note icon
                if (!info.song?.cover.isNullOrEmpty()) {
                    AsyncImage(
                        model = info.song?.cover,
                        contentDescription = null,
                        modifier = Modifier
                            .size(44.dp)
                            .clip(RoundedCornerShape(8.dp)),
                        contentScale = ContentScale.Crop
                    )
                } else {
                    Box(
                        modifier = Modifier
                            .size(44.dp)
                            .clip(RoundedCornerShape(8.dp)),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            Icons.Default.MusicNote,
                            null,
                            tint = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.size(20.dp)
                        )
                    }
                }

                // The weight of 1f gives this column the width left after the cover and spacing,
                // which lets the one-line name end in an ellipsis instead of pushing the row
                // wider.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // A missing song shows an empty name rather than failing.
                    Text(
                        text = info.song?.name.orEmpty(),
                        style = MaterialTheme.typography.bodyMedium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        color = MaterialTheme.colorScheme.onSurface
                    )
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The badge and its spacer appear only for a non-empty quality, so without
                        // one the size text starts at the left edge; the badge background is its
                        // text color at 15% alpha.
                        if (info.quality.isNotEmpty()) {
                            Surface(
                                shape = RoundedCornerShape(4.dp),
                                color = qualityBadgeColor(info.quality).copy(alpha = 0.15f)
                            ) {
                                Text(
                                    text = info.quality,
                                    style = MaterialTheme.typography.labelSmall,
                                    color = qualityBadgeColor(info.quality),
                                    fontWeight = FontWeight.Bold,
                                    maxLines = 1,
                                    modifier = Modifier.padding(horizontal = 6.dp, vertical = 1.dp)
                                )
                            }
                            Spacer(Modifier.width(8.dp))
                        }
                        Text(
                            text = sizeStr,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
            }
        }
    }
}
