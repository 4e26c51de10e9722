/*
 * Draws one music-video card for a horizontal row: a 16:9 rounded cover with a darkened lower
 * part, a centred play mark and an optional play-count badge, then the title and artist below it.
 * A tap anywhere on the card hands the whole MVItem back through onShowMV, and the card keeps no
 * state of its own.
 */
package music.hjfggzs.top.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import music.hjfggzs.top.data.model.MVItem

/**
 * The RowScope receiver means this can only be called inside a Row.
 */
@Composable
internal fun RowScope.MvCard(mv: MVItem, onShowMV: (MVItem) -> Unit) {
    // The card has a fixed 160dp width, and all of it, text included, is the click target.
    Column(modifier = Modifier.width(160.dp).clickable { onShowMV(mv) }) {
        // The 16:9 box is clipped to 16dp corners, matching the borderRadius passed to CoverImage.
        Box(modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(RoundedCornerShape(16.dp))) {
            // Children of a Box are drawn in order, so the cover comes first and the gradient,
            // play circle and badge land on top of it; with showBorder false, the only edge shape
            // is the 16dp clip on the Box.
            CoverImage(
                uri = mv.pic,
                modifier = Modifier.fillMaxSize(),
                borderRadius = 16,
                showBorder = false,
            )
            // The overlay stays transparent down to 60% of the height, then darkens to 56% black
            // at the bottom edge, with a 30dp play circle centred over it.
            Box(
                modifier = Modifier.fillMaxSize().background(Brush.verticalGradient(0f to Color.Transparent, 0.6f to Color.Transparent, 1f to Color.Black.copy(alpha = 0.56f))),
                contentAlignment = Alignment.Center,
            ) { Box(modifier = Modifier.size(30.dp).background(Color.Black.copy(alpha = 0.56f), CircleShape), contentAlignment = Alignment.Center) { Text("▶", color = Color.White, style = MaterialTheme.typography.labelLarge) } }
            // The badge shows only when mvPlayCnt is positive. A count of zero or below shows
            // none.
            if (mv.mvPlayCnt > 0) CountBadge(formatCount(mv.mvPlayCnt))
        }
        // Title and artist are capped at one line each and set no overflow, so long text is cut
        // off at the card's 160dp edge rather than ellipsized; the 8dp top padding separates the
        // title from the cover.
        Text(mv.name, modifier = Modifier.padding(top = 8.dp), maxLines = 1, style = MaterialTheme.typography.bodySmall)
        // The artist line uses the smaller labelSmall style and the theme's onSurfaceVariant
        // colour, so it reads as secondary under the title.
        Text(mv.artist, maxLines = 1, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
