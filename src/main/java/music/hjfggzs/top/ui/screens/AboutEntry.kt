/*
 * Adds the 关于 (About) row to a lazy settings list and reports each tap through onOpenAbout.
 */
package music.hjfggzs.top.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import music.hjfggzs.top.R

@Composable
fun LazyItemScope.AboutEntry(onOpenAbout: () -> Unit) {
    // Passes a drawable logo as the painter instead of the vector icon that the other entries use.
    SettingsEntryCard(
        painter = painterResource(R.drawable.logo_transparent),
        title = "关于",
        onClick = { onOpenAbout() },
    )
}
