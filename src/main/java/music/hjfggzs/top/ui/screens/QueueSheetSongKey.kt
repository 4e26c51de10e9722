/*
 * Row-key builder for the queue; appending the index keeps keys unique when a song repeats.
 */
package music.hjfggzs.top.ui.screens

import music.hjfggzs.top.data.model.Song

internal object QueueSheetSongKey : (Int, Song) -> Any {
    override fun invoke(idx: Int, song: Song): Any {
        return "${song.rid}_${song.id}_$idx"
    }
}
