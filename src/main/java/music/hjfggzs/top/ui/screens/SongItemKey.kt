/*
 * Turns a key function that takes a song into a lookup by index that returns non-null keys.
 */
package music.hjfggzs.top.ui.screens

import music.hjfggzs.top.data.model.Song

class SongItemKey(
    private val key: (Song) -> Any,
    private val items: List<Song>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
