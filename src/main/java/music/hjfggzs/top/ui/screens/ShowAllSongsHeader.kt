/*
 * Draws the recommended-songs section header, and its arrow opens the full song list.
 */
package music.hjfggzs.top.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class ShowAllSongsHeader(
    private val onShowAllSongs: () -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
    ) {
        // The header keeps the same click handler until the callback changes.
        val onClick = remember(onShowAllSongs) { ShowAllSongsAction(onShowAllSongs) }
        SectionHeader("推荐歌曲", "▶", onClick)
    }
}
