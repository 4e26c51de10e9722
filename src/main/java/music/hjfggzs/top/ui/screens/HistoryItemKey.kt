/*
 * Keys a history entry by id, or itemId_playedAt when id is empty.
 */
package music.hjfggzs.top.ui.screens

import music.hjfggzs.top.data.model.HistoryItem

internal class HistoryItemKey : (HistoryItem) -> Any {
    override fun invoke(it: HistoryItem): Any = it.id.ifEmpty { "${it.itemId}_${it.playedAt}" }
}
