/*
 * Adds the 外观 (Appearance) row, with a palette icon, to a lazy settings list.
 */
package music.hjfggzs.top.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Palette
import androidx.compose.runtime.Composable

/**
 * The LazyItemScope receiver means this can only be called from item content of a lazy list such
 * as LazyColumn.
 */
@Composable
fun LazyItemScope.AppearanceEntry(onOpenAppearance: () -> Unit) {
    SettingsEntryCard(
        icon = Icons.Default.Palette,
        title = "外观",
        onClick = { onOpenAppearance() },
    )
}
