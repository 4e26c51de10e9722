/*
 * Removes a history entry after a 180 ms delay and lists it in deletingItems meanwhile, so
 * observers of that snapshot list recompose.
 */
package music.hjfggzs.top.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class RemoveHistoryItemAction(
    private val deletingItems: SnapshotStateList<String>,
    private val item: String,
    private val scope: CoroutineScope,
    private val onRemove: (String) -> Unit
) : () -> Unit {
    override fun invoke() {
        // A pending entry is skipped, so repeated taps do nothing.
        if (item !in deletingItems) {
            deletingItems.add(item)
            scope.launch {
                // If scope is cancelled here, neither onRemove nor the list removal runs.
                delay(180)
                onRemove(item)
                deletingItems.remove(item)
            }
        }
    }
}
