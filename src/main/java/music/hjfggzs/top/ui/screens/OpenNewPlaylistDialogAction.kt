/*
 * Clears the playlist under edit, then shows the playlist dialog, matching the library header's
 * create button so no earlier selection carries over.
 */
package music.hjfggzs.top.ui.screens

import androidx.compose.runtime.MutableState
import music.hjfggzs.top.data.model.MyPlaylist

private class OpenNewPlaylistDialogAction(
    private val editingPlaylist: MutableState<MyPlaylist?>,
    private val showPlaylistDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        editingPlaylist.value = null
        showPlaylistDialog.value = true
    }
}
