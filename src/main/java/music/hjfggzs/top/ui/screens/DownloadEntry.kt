/*
 * Adds the 下载设置 (download settings) row, with a download icon, to a lazy settings list and calls
 * onOpenDownload on each tap.
 */
package music.hjfggzs.top.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.runtime.Composable

@Composable
fun LazyItemScope.DownloadEntry(onOpenDownload: () -> Unit) {
    SettingsEntryCard(
        icon = Icons.Default.Download,
        title = "下载设置",
        onClick = { onOpenDownload() },
    )
}
