/*
 * Shows the hot-MV section header with a ▶ action that calls onShowAllMVs, remembered per
 * callback.
 */
package music.hjfggzs.top.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
internal fun MvSectionHeader(onShowAllMVs: () -> Unit) { SectionHeader("热门MV", "▶", remember(onShowAllMVs) { { onShowAllMVs() } }) }
