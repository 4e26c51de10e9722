/*
 * Builds a cache key by joining an entry's songId and quality with an underscore.
 */
package music.hjfggzs.top.ui.screens

import music.hjfggzs.top.data.local.CacheManager

private class CacheKeyFormatter : (CacheManager.AudioCacheInfo) -> String {
    override fun invoke(info: CacheManager.AudioCacheInfo) = "${info.songId}_${info.quality}"
}
