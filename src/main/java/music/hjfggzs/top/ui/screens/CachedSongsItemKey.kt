package music.hjfggzs.top.ui.screens

import music.hjfggzs.top.data.local.CacheManager

/** Maps a list index to the key of the cached song at that index. */
class CachedSongsItemKey(
    private val key: (CacheManager.AudioCacheInfo) -> Any,
    private val items: List<CacheManager.AudioCacheInfo>
) : (Int) -> Any {
    /**
     * An index outside items throws, so items must match the rendered count.
     */
    override fun invoke(index: Int) = key(items[index])
}
