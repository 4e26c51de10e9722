/*
 * Adds the 播放设置 (playback settings) row, with a play icon, to a lazy settings list and calls
 * onOpenPlayback on each tap.
 */
package music.hjfggzs.top.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.runtime.Composable

@Composable
fun LazyItemScope.PlaybackEntry(onOpenPlayback: () -> Unit) {
    SettingsEntryCard(
        icon = Icons.Default.PlayArrow,
        title = "播放设置",
        onClick = { onOpenPlayback() },
    )
}
