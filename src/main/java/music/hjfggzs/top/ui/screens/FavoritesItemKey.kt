package music.hjfggzs.top.ui.screens

import music.hjfggzs.top.data.model.FavoriteItem

/** Maps a list index to the key of the favorite at that index. */
class FavoritesItemKey(
    private val key: (FavoriteItem) -> Any,
    private val items: List<FavoriteItem>
) : (Int) -> Any {
    /**
     * An index outside items throws, so items must match the rendered count.
     */
    override fun invoke(index: Int) = key(items[index])
}
