/*
 * Action that asks the player view model to remove the queue entry at its captured index.
 */
package music.hjfggzs.top.ui.screens

import music.hjfggzs.top.viewmodel.PlayerViewModel

internal class QueueSheetRemoveAction(
    private val playerVM: PlayerViewModel,
    private val idx: Int
) : () -> Unit {
    override fun invoke() {
        playerVM.removeFromPlaylist(idx)
    }
}
