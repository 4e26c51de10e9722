/*
 * Adds the 桌面歌词设置 (desktop lyrics settings) row, with an article icon, to a lazy settings list and
 * calls onOpenDesktopLyrics when tapped.
 */
package music.hjfggzs.top.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Article
import androidx.compose.runtime.Composable

@Composable
fun LazyItemScope.DesktopLyricsEntry(onOpenDesktopLyrics: () -> Unit) {
    SettingsEntryCard(
        icon = Icons.Default.Article,
        title = "桌面歌词设置",
        onClick = { onOpenDesktopLyrics() },
    )
}
