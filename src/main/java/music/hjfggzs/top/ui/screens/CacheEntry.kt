/*
 * Adds a row titled 实验性功能 (experimental features), with a science icon, to a lazy settings list
 * and forwards each tap to onOpenCache.
 */
package music.hjfggzs.top.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Science
import androidx.compose.runtime.Composable

@Composable
fun LazyItemScope.CacheEntry(onOpenCache: () -> Unit) {
    SettingsEntryCard(
        icon = Icons.Default.Science,
        title = "实验性功能",
        onClick = { onOpenCache() },
    )
}
