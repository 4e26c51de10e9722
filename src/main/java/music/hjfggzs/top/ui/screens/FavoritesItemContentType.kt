package music.hjfggzs.top.ui.screens

import music.hjfggzs.top.data.model.FavoriteItem

/** Maps a list index to the content type of the favorite at that index. */
class FavoritesItemContentType(
    private val contentType: (FavoriteItem) -> Any?,
    private val items: List<FavoriteItem>
) : (Int) -> Any? {
    /**
     * Same indexing rule as the key mapper: the index must lie within items.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
