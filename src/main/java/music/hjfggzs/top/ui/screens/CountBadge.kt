/*
 * Overlays a small play-count label in a corner of a Box. For example, "1.2万" is drawn as "▶
 * 1.2万".
 */
package music.hjfggzs.top.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** 封面右上角的播放量角标 */
@Composable
fun BoxScope.CountBadge(text: String) {
    // Modifier order matters here. The first padding spaces the badge 6dp from the corner, the
    // background then fills the pill, and the last padding sits inside it.
    Text(
        "▶ $text",
        modifier = Modifier.align(Alignment.TopEnd).padding(6.dp)
            .background(Color.Black.copy(alpha = 0.45f), RoundedCornerShape(8.dp))
            .padding(horizontal = 6.dp, vertical = 2.dp),
        color = Color.White,
        style = MaterialTheme.typography.labelSmall
    )
}
