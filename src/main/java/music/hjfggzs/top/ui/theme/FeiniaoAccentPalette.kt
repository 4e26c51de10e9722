/*
 * Immutable named trio of seed, secondary and tertiary accent colors.
 */
package music.hjfggzs.top.ui.theme

import androidx.compose.ui.graphics.Color

data class FeiniaoAccentPalette(
    val name: String,
    val seed: Color,
    val secondary: Color,
    val tertiary: Color
)
