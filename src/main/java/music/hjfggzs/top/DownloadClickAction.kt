/*
 * A no-argument function object that downloads the current song using the chosen quality's url and
 * type.
 */
package music.hjfggzs.top

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import music.hjfggzs.top.data.model.Song
import music.hjfggzs.top.data.model.SongQuality

private class DownloadClickAction(
    private val songState: State<Song?>,
    private val ctx: Context,
    private val quality: SongQuality,
    private val showDownloadSheet: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        songState.value?.let { s -> downloadSong(ctx, s, quality.url, quality.type) }
        // This runs even when no song is loaded, so the sheet always closes after a click.
        showDownloadSheet.value = false
    }
}
