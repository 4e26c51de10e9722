/*
 * Holds the library screen's state as read-only StateFlows, each backed by a private mutable flow:
 * the user's playlists, song favorites, play history and locally cached audio files. On creation
 * the flows are filled from CacheManager's stored copies, so the UI has data before any network
 * call. The load methods then fetch from the repositories, replace the flow and write the result
 * back to the cache. Mutating calls run their repository request in viewModelScope and then call
 * the matching load, so the flow shows the server's state. Exceptions are caught and dropped,
 * which leaves the previous flow value in place.
 */
package music.hjfggzs.top.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import music.hjfggzs.top.data.local.CacheManager
import music.hjfggzs.top.data.local.LocalHistoryStore
import music.hjfggzs.top.data.model.FavoriteItem
import music.hjfggzs.top.data.model.HistoryItem
import music.hjfggzs.top.data.model.MyPlaylist
import music.hjfggzs.top.data.model.Song
import music.hjfggzs.top.data.repository.PlaylistRepository
import music.hjfggzs.top.data.repository.UserRepository

class LibraryViewModel : ViewModel() {
    private val playlistRepo = PlaylistRepository()
    private val userRepo = UserRepository()

    private val _myPlaylists = MutableStateFlow<List<MyPlaylist>>(emptyList())
    val myPlaylists: StateFlow<List<MyPlaylist>> = _myPlaylists.asStateFlow()

    private val _favorites = MutableStateFlow<List<FavoriteItem>>(emptyList())
    val favorites: StateFlow<List<FavoriteItem>> = _favorites.asStateFlow()

    private val _history = MutableStateFlow<List<HistoryItem>>(emptyList())
    val history: StateFlow<List<HistoryItem>> = _history.asStateFlow()

    private val _cachedSongs = MutableStateFlow<List<CacheManager.AudioCacheInfo>>(emptyList())
    val cachedSongs: StateFlow<List<CacheManager.AudioCacheInfo>> = _cachedSongs.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    /**
     * Each flow starts empty. A cached value replaces it only when its loader returns non-null, so
     * a missing cache leaves the empty list.
     */
    init {
        viewModelScope.launch {
            // Cache-first loading
            CacheManager.loadMyPlaylists()?.let { _myPlaylists.value = it }
            // This uses the same filter as loadFavorites, so cached and fetched favorites have the
            // same shape.
            CacheManager.loadFavorites()?.let { all ->
                _favorites.value = all.filter { it.type == "song" && it.data != null }
            }
            CacheManager.loadHistory()?.let { _history.value = it }
            _cachedSongs.value = CacheManager.getCachedAudioFiles()
        }
    }

    /**
     * There is no coroutine here, so the cache scan runs on the caller's thread.
     */
    fun refreshCachedSongs() {
        _cachedSongs.value = CacheManager.getCachedAudioFiles()
    }

    fun loadMyPlaylists() {
        viewModelScope.launch {
            try {
                val res = playlistRepo.getMyPlaylists()
                // If the fetch throws, this assignment and the cache write are skipped, so the old
                // list and the old cache stay.
                _myPlaylists.value = res.data
                CacheManager.saveMyPlaylists(res.data)
            } catch (_: Exception) {}
        }
    }

    fun createPlaylist(name: String, desc: String = "") {
        viewModelScope.launch {
            try {
                playlistRepo.createPlaylist(name, desc)
                // loadMyPlaylists launches its own coroutine, so this coroutine ends without
                // waiting for the reload.
                loadMyPlaylists()
            } catch (_: Exception) {}
        }
    }

    fun createPlaylist(name: String, desc: String = "", coverBytes: ByteArray?, mimeType: String = "image/jpeg") {
        viewModelScope.launch {
            try {
                // Null or empty bytes skip the upload. The extension comes from the MIME type:
                // "image/png" gives "playlist_cover.png", and any type without png or webp gives
                // jpg.
                val coverUrl = if (coverBytes != null && coverBytes.isNotEmpty()) {
                    val ext = when { mimeType.contains("png") -> "png"; mimeType.contains("webp") -> "webp"; else -> "jpg" }
                    val upResp = userRepo.uploadAvatar(coverBytes, "playlist_cover.$ext", mimeType)
                    // A non-200 code or a blank URL gives a null cover, and the playlist is still
                    // created without one.
                    if (upResp.code == 200 && upResp.url.isNotBlank()) upResp.url else null
                } else null
                playlistRepo.createPlaylist(name, desc, coverUrl)
                loadMyPlaylists()
            } catch (_: Exception) {}
        }
    }

    fun updatePlaylist(playlistId: String, name: String, desc: String = "", oldCover: String? = null, coverBytes: ByteArray?, mimeType: String = "image/jpeg") {
        viewModelScope.launch {
            try {
                val coverUrl = if (coverBytes != null && coverBytes.isNotEmpty()) {
                    val ext = when { mimeType.contains("png") -> "png"; mimeType.contains("webp") -> "webp"; else -> "jpg" }
                    val upResp = userRepo.uploadAvatar(coverBytes, "playlist_cover.$ext", mimeType)
                    // If the upload fails, the cover falls back to oldCover, so an existing cover
                    // is kept rather than cleared.
                    if (upResp.code == 200 && upResp.url.isNotBlank()) upResp.url else oldCover
                } else {
                    oldCover
                }
                playlistRepo.updatePlaylist(playlistId, name, desc, coverUrl)
                loadMyPlaylists()
            } catch (_: Exception) {}
        }
    }

    fun addToPlaylist(playlistId: String, song: Song) {
        viewModelScope.launch {
            try {
                playlistRepo.addToPlaylist(playlistId, song)
                loadMyPlaylists()
            } catch (_: Exception) {}
        }
    }

    fun importKuwoPlaylist(playlistIdOrUrl: String) {
        viewModelScope.launch {
            try {
                playlistRepo.importKuwoPlaylist(playlistIdOrUrl)
                // The reload starts only after a fixed 500 ms pause following the import call.
                delay(500)
                loadMyPlaylists()
            } catch (_: Exception) {}
        }
    }

    fun deletePlaylist(id: String) {
        viewModelScope.launch {
            try {
                playlistRepo.deletePlaylist(id)
                loadMyPlaylists()
            } catch (_: Exception) {}
        }
    }

    fun loadFavorites() {
        viewModelScope.launch {
            try {
                val res = userRepo.getFavorites()
                // Only entries of type "song" with non-null data are kept, both in the flow and in
                // the cache.
                val songs = res.data.filter { it.type == "song" && it.data != null }
                _favorites.value = songs
                CacheManager.saveFavorites(songs)
            } catch (_: Exception) {}
        }
    }

    fun toggleFavorite(itemId: Long, song: Song) {
        viewModelScope.launch {
            try {
                userRepo.toggleFavorite(itemId, song)
                loadFavorites()
            } catch (_: Exception) {}
        }
    }

    fun loadHistory() {
        viewModelScope.launch {
            try {
                // A remote failure is caught on its own, so the local records still produce a
                // history.
                val remoteRecords = try { userRepo.getHistory().data } catch (_: Exception) { emptyList() }
                val localRecords = LocalHistoryStore.history
                // Local records come first and the sort is stable, so on equal playedAt the local
                // entry wins. distinctBy keeps the first, newest entry for each key. The key is
                // itemId if it is positive, else data.rid, else data.id, else 0. For example, two
                // plays with itemId 0 and rid 7 at playedAt 100 and 200 leave only the one at 200.
                // Every entry without a usable key gets key 0, so only one of them survives.
                val merged = (localRecords + remoteRecords)
                    .sortedByDescending { it.playedAt }
                    .distinctBy { it.itemId.takeIf { id -> id > 0L } ?: it.data?.rid ?: it.data?.id ?: 0L }
                _history.value = merged
                CacheManager.saveHistory(merged)
            } catch (_: Exception) {}
        }
    }

    /**
     * The local store and the flow are updated before the server call, and a server failure is
     * ignored. An entry is removed if it has the same id, or the same itemId and playedAt.
     */
    fun removeHistoryItem(item: HistoryItem) {
        LocalHistoryStore.remove(item)
        _history.value = _history.value.filterNot {
            it.id == item.id || (it.itemId == item.itemId && it.playedAt == item.playedAt)
        }
        viewModelScope.launch {
            try {
                userRepo.deleteHistory(item.id, item.itemId)
            } catch (_: Exception) {
            }
        }
    }

    /**
     * The local store is cleared before the remote call. If that call throws, the catch clears it
     * again and empties the flow, so the UI ends empty either way.
     */
    fun clearHistory() {
        viewModelScope.launch {
            try {
                LocalHistoryStore.clear()
                userRepo.clearHistory()
                _history.value = emptyList()
            } catch (_: Exception) {
                LocalHistoryStore.clear()
                _history.value = emptyList()
            }
        }
    }
}
