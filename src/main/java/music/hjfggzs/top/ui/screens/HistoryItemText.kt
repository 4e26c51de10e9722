/*
 * Composable lambda object that draws one search-history string as a padded label in the theme's
 * onSurface colour and labelLarge style.
 */
package music.hjfggzs.top.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

internal class HistoryItemText(
    private val item: String
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(
            text = item,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.labelLarge,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}
