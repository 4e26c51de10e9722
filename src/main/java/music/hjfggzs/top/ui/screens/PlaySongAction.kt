/*
 * Turns playing one recommended song into a click callback with no arguments.
 */
package music.hjfggzs.top.ui.screens

import androidx.compose.runtime.State
import music.hjfggzs.top.data.model.Song
import music.hjfggzs.top.viewmodel.PlayerViewModel

/** 播放推荐歌曲 */
internal class PlaySongAction(
    private val playerVM: PlayerViewModel,
    private val song: Song,
    private val recommendSongs: State<List<Song>>,
) : () -> Unit {
    override fun invoke() {
        // The list is read on click, so the index matches the current recommendations.
        playerVM.playSong(song, recommendSongs.value, recommendSongs.value.indexOf(song))
    }
}
