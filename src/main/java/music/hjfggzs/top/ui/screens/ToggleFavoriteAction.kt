/*
 * Click handler that toggles one song's favorite state.
 */
package music.hjfggzs.top.ui.screens

import music.hjfggzs.top.data.model.Song
import music.hjfggzs.top.viewmodel.LibraryViewModel

/** 切换歌曲收藏状态 */
internal class ToggleFavoriteAction(
    private val libraryVM: LibraryViewModel,
    private val song: Song,
) : () -> Unit {
    /**
     * rid is used when positive, and id otherwise: rid 0 with id 42 toggles 42.
     */
    override fun invoke() { libraryVM.toggleFavorite(song.rid.takeIf { it > 0 } ?: song.id, song) }
}
