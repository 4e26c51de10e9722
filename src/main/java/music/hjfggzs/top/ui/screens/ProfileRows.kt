/*
 * Holds the row pieces of the profile tab. A shared glass-style song row is used by the favourite
 * row, which fills its trailing slot with a heart. Two swipe-to-remove wrappers delegate to
 * SwipeToRemovePlaylistRow with a string key. There is also the colour rule for quality badges,
 * which lowercases first, so "FLAC" gets the gold colour and an unlisted quality such as "128k"
 * falls to the blue one. None of these keep state; every action goes back through the callbacks
 * they are given.
 */
package music.hjfggzs.top.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import music.hjfggzs.top.data.local.CacheManager
import music.hjfggzs.top.data.model.HistoryItem
import music.hjfggzs.top.data.model.Song
import music.hjfggzs.top.ui.theme.LocalFeiniaoUi
import music.hjfggzs.top.ui.theme.Primary

/** 「我的」页的歌曲行：封面、歌名、歌手 · 时间，可带尾部按钮 */
@Composable
fun ProfileSongRow(song: Song, subtitle: String, trailing: @Composable () -> Unit = {}, onClick: () -> Unit) {
val ui = LocalFeiniaoUi.current
// The surface takes its alpha from LocalFeiniaoUi's glassAlpha, and with both elevations at zero
// the 1dp outline at 10% alpha is what gives the card its edge.
Surface(
    modifier = Modifier.fillMaxWidth()
        .padding(horizontal = 12.dp, vertical = 5.dp)
        .clickable(onClick = onClick),
    shape = MaterialTheme.shapes.large,
    color = MaterialTheme.colorScheme.surfaceContainer.copy(alpha = ui.glassAlpha),
    tonalElevation = 0.dp,
    shadowElevation = 0.dp,
    border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.10f))
) {
Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
    // The image falls back to cover only when pic is exactly empty; a pic made of spaces is still
    // passed to the image loader.
    AsyncImage(model = song.pic.ifEmpty { song.cover }, contentDescription = null,
        modifier = Modifier.size(48.dp).clip(MaterialTheme.shapes.medium), contentScale = ContentScale.Crop)
    Spacer(Modifier.width(12.dp))
    Column(modifier = Modifier.weight(1f)) {
        Text(song.name, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold,
            maxLines = 1, overflow = TextOverflow.Ellipsis)
        // Artist and subtitle are joined with a middle dot on one line; for example, artist "abc"
        // and subtitle "xyz" give "abc · xyz".
        Text("${song.artist} · $subtitle", style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
    // trailing sits after the weighted column, so it keeps its own width at the right end; the
    // default draws nothing.
    trailing()
}
}
}

/** 收藏行：点按播放，心形按钮取消收藏 */
@Composable
fun FavoriteSongRow(song: Song, createdAt: String, onUnfavorite: () -> Unit, onClick: () -> Unit) {
// createdAt is passed as the subtitle. The filled heart, in the primary colour, calls
// onUnfavorite, while a tap elsewhere on the row calls onClick.
ProfileSongRow(song, createdAt, trailing = {
    IconButton(onClick = onUnfavorite) {
        Icon(Icons.Default.Favorite, contentDescription = "取消收藏", tint = MaterialTheme.colorScheme.primary)
    }
}, onClick = onClick)
}

/** 左滑删除一条播放记录，与歌单的左滑删除相同 */
@Composable
fun SwipeToRemoveHistoryRow(item: HistoryItem, onRemove: () -> Unit, content: @Composable () -> Unit) {
// The key is built with the same HistoryItemKey callable that ProfileScreen uses for history list
// keys, turned into a string.
SwipeToRemovePlaylistRow(itemKey = HistoryItemKey()(item).toString(), onRemove = onRemove, content = content)
}

/** 左滑删除一首缓存歌曲 */
@Composable
fun SwipeToRemoveCachedRow(info: CacheManager.AudioCacheInfo, onRemove: () -> Unit, content: @Composable () -> Unit) {
// The key has the same songId_quality form as the cached-song list keys in ProfileScreen; for
// example, songId 101 and quality flac give 101_flac.
SwipeToRemovePlaylistRow(itemKey = "${info.songId}_${info.quality}", onRemove = onRemove, content = content)
}

/** 音质标签颜色：无损为金色，320k 为主色，其余为蓝色 */
fun qualityBadgeColor(quality: String): Color = when (quality.lowercase()) {
    "flac", "ape" -> Color(0xFFFFC857)
    "320k" -> Primary
    else -> Color(0xFF4C8DFF)
}
