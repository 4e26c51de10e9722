/*
 * Draws the queue's play-mode icon, reading playMode on each call so the icon and tint follow
 * state changes.
 */
package music.hjfggzs.top.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.RepeatOne
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import music.hjfggzs.top.ui.theme.Primary

internal class QueueSheetPlayModeIcon(
    private val playMode: State<Int>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Only 0 and 1 have their own icons; every other value, negatives included, shows Shuffle.
        val icon = when (playMode.value) {
            0 -> Icons.Default.Repeat
            1 -> Icons.Default.RepeatOne
            else -> Icons.Default.Shuffle
        }
        // Tint is Primary only above 0, so a negative value shows Shuffle in the neutral color.
        Icon(
            icon, "模式",
            tint = if (playMode.value > 0) Primary else MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
