/*
 * Starts playback of a tapped cached song, using the songs of all cached entries as the queue and
 * the tapped song's position in that list as the start index.
 */
package music.hjfggzs.top.ui.screens

import androidx.compose.runtime.State
import music.hjfggzs.top.data.local.CacheManager
import music.hjfggzs.top.viewmodel.PlayerViewModel

internal class PlayCachedSongAction(
    private val cacheInfo: CacheManager.AudioCacheInfo,
    private val playerVM: PlayerViewModel,
    private val cachedSongs: State<List<CacheManager.AudioCacheInfo>>
) : () -> Unit {
    override fun invoke() {
        // An entry without a song object cannot be played, so the action does nothing.
        val song = cacheInfo.song ?: return
        // Entries with a null song are dropped, so the index refers to this filtered list.
        val cachedSongList = cachedSongs.value.mapNotNull { it.song }
        // Songs are matched by rid when it is positive, otherwise by id
        val index = cachedSongList
            .indexOfFirst { item -> (if (item.rid > 0L) item.rid else item.id) == (if (song.rid > 0L) song.rid else song.id) }
            .coerceAtLeast(0)
        // With no playable entries, the queue is just this song; indexOfFirst then gives -1,
        // clamped to 0 above.
        val queue = if (cachedSongList.isEmpty()) listOf(song) else cachedSongList
        playerVM.playSong(song, queue, index)
    }
}
