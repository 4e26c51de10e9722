/*
 * Binds one playlist to the show-playlist callback, so a click needs no arguments.
 */
package music.hjfggzs.top.ui.screens

import music.hjfggzs.top.data.model.Playlist

/** 显示歌单 */
internal class ShowPlaylistAction(
    private val onShowPlaylist: (Playlist) -> Unit,
    private val playlist: Playlist,
) : () -> Unit {
    override fun invoke() { onShowPlaylist(playlist) }
}
