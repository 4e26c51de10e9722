/*
 * Click handler that binds one Song and forwards it to onPlaySong.
 */
package music.hjfggzs.top.ui.screens

import music.hjfggzs.top.data.model.Song

internal class OpenSongAction(
    private val song: Song,
    private val onPlaySong: (Song) -> Unit
) : () -> Unit {
    override fun invoke() {
        onPlaySong(song)
    }
}
