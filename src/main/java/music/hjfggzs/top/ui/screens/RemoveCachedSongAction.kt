/*
 * Deletes the cached audio file for one song at one quality, then asks the library view model to
 * refresh its cached-song list.
 */
package music.hjfggzs.top.ui.screens

import music.hjfggzs.top.data.local.CacheManager
import music.hjfggzs.top.viewmodel.LibraryViewModel

internal class RemoveCachedSongAction(
    private val cacheInfo: CacheManager.AudioCacheInfo,
    private val libraryVM: LibraryViewModel
) : () -> Unit {
    override fun invoke() {
        CacheManager.removeAudioFile(cacheInfo.songId, cacheInfo.quality)
        libraryVM.refreshCachedSongs()
    }
}
