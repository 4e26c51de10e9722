/*
 * Draws a 120dp-wide playlist tile with a square cover, a play-count badge when the count parses
 * to a positive number, and the name under it; the whole column is the click target.
 */
package music.hjfggzs.top.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import music.hjfggzs.top.data.model.Playlist

/** 横向歌单卡片：方形封面（带播放量）与两行歌单名 */
@Composable
fun PlaylistCardH(playlist: Playlist, onClick: () -> Unit) {
    Column(modifier = Modifier.width(120.dp).clickable { onClick() }) {
        Box(modifier = Modifier.fillMaxWidth().aspectRatio(1f)) {
            CoverImage(uri = playlist.img, modifier = Modifier.fillMaxSize(), borderRadius = 16)
            // listencnt is text: toIntOrNull turns "12345" into 12345, while non-numeric text such
            // as "1.2万" or a number beyond Int range gives null, which becomes 0 and hides the
            // badge.
            val count = playlist.listencnt.toIntOrNull() ?: 0
            if (count > 0) CountBadge(formatCount(count))
        }
        Text(playlist.name, modifier = Modifier.padding(top = 6.dp), maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
    }
}
