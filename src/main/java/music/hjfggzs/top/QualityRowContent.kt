/*
 * Renders one song-quality option as a row: its label sits above a line joining size and
 * uppercased type, and a bold check mark is added only when the option is selected.
 */
package music.hjfggzs.top

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import music.hjfggzs.top.data.model.SongQuality

@Composable
fun QualityRowContent(isSelected: Boolean, quality: SongQuality) {
    Row(
        modifier = Modifier.padding(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1f gives the text column all spare width, which pushes any check mark to the
        // row's end.
        Column(modifier = Modifier.weight(1f)) {
            Text(quality.ts, style = MaterialTheme.typography.titleMedium)
            // For size "4 MB" and type "flac", this reads "4 MB · FLAC".
            Text(
                quality.size + " \u00b7 " + quality.type.uppercase(),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
        if (isSelected) {
            Text("\u2713", color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Bold)
        }
    }
}
