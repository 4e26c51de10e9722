/*
 * Shows a 28dp icon that tracks a pager's current page: a primary-tinted album icon on page 1, and
 * a dimmed lyrics icon on any other page. The class keeps the PagerState and is called like a
 * composable through invoke, reading currentPage again on each recomposition.
 */
package music.hjfggzs.top.ui.player

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Album
import androidx.compose.material.icons.filled.Lyrics
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

class PagerIconSlot(
    private val pagerState: PagerState,
) {
    @Composable
    operator fun invoke() {
        // This test and the tint test below check page 1 separately, so changing one means
        // changing both.
        val icon = if (pagerState.currentPage == 1) Icons.Default.Album else Icons.Default.Lyrics
        // Only page 1 is highlighted; every other index, including page 0, gets
        // half-opacity onSurface.
        val tint =
            if (pagerState.currentPage == 1) {
                MaterialTheme.colorScheme.primary
            } else {
                MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f)
            }
        // The content description stays the same whichever icon is shown.
        Icon(
            imageVector = icon,
            contentDescription = "歌词",
            modifier = Modifier.size(28.dp),
            tint = tint,
        )
    }
}
