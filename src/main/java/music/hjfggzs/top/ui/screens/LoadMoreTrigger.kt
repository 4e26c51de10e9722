/*
 * Invisible lazy-list item that requests the next page when the list composes it.
 */
package music.hjfggzs.top.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

internal class LoadMoreTrigger(
    private val searchTab: Int,
    private val autoLoadKey: Int,
    private val hasMore: Boolean,
    private val loadingMore: Boolean,
    private val onLoadMore: () -> Unit
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // The effect restarts when any of the four keys changes, so bumping autoLoadKey retries
        // while the item stays composed.
        LaunchedEffect(searchTab, autoLoadKey, hasMore, loadingMore) {
            if (hasMore && !loadingMore) {
                onLoadMore()
            }
        }
    }
}
