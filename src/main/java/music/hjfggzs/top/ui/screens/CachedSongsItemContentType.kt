package music.hjfggzs.top.ui.screens

import music.hjfggzs.top.data.local.CacheManager

/** Maps a list index to the content type of the cached song at that index. */
class CachedSongsItemContentType(
    private val contentType: (CacheManager.AudioCacheInfo) -> Any?,
    private val items: List<CacheManager.AudioCacheInfo>
) : (Int) -> Any? {
    /**
     * Same indexing rule as the key mapper: the index must lie within items.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
