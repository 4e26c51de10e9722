/*
 * Zero-argument handler that binds one Playlist to onPlaylist, so it can serve as an onClick.
 */
package music.hjfggzs.top.ui.screens

import music.hjfggzs.top.data.model.Playlist

internal class OpenPlaylistAction(
    private val playlist: Playlist,
    private val onPlaylist: (Playlist) -> Unit
) : () -> Unit {
    override fun invoke() {
        onPlaylist(playlist)
    }
}
