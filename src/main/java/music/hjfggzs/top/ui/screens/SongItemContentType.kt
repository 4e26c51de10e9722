/*
 * Turns a content-type function that takes a song into the index-based form that lazy lists use.
 */
package music.hjfggzs.top.ui.screens

import music.hjfggzs.top.data.model.Song

class SongItemContentType(
    private val contentType: (Song) -> Any?,
    private val items: List<Song>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
