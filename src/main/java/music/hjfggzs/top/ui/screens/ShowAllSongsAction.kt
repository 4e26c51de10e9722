/*
 * Turns the show-all-songs callback into a plain click handler.
 */
package music.hjfggzs.top.ui.screens

/** 显示全部歌曲 */
internal class ShowAllSongsAction(
    private val onShowAllSongs: () -> Unit,
) : () -> Unit {
    override fun invoke() { onShowAllSongs() }
}
