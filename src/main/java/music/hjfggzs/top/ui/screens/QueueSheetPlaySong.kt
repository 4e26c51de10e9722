/*
 * Click action for a queue row that starts its song with the row index and the playlist list as
 * read at click time, not when built.
 */
package music.hjfggzs.top.ui.screens

import androidx.compose.runtime.State
import music.hjfggzs.top.data.model.Song
import music.hjfggzs.top.viewmodel.PlayerViewModel

internal class QueueSheetPlaySong(
    private val playerVM: PlayerViewModel,
    private val song: Song,
    private val idx: Int,
    private val playlist: State<List<Song>>,
) : () -> Unit {
    override fun invoke() {
        playerVM.playSong(song, playlist.value, idx)
    }
}
