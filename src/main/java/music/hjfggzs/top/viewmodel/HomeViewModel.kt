/*
 * Holds the home screen's state: three paged lists (recommended songs, playlists, MVs) and the
 * song list of one opened playlist, each exposed as a StateFlow and filled from MusicRepository.
 * When settings.keepCache is on, each list is also saved to CacheManager. On construction it
 * restores the cached lists and, if an internet-capable network exists, runs loadAll, which
 * fetches the first pages of the three sections one after another. Each loadMore function picks up
 * from that section's stored page counter and hasMore flag. Each returns early while the shared
 * loadingMore flag is set. Failed requests are swallowed, and each list keeps whatever had already
 * loaded.
 */
package music.hjfggzs.top.viewmodel

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import music.hjfggzs.top.data.SettingsManager
import music.hjfggzs.top.data.local.CacheManager
import music.hjfggzs.top.data.model.MVDetailResponse
import music.hjfggzs.top.data.model.MVItem
import music.hjfggzs.top.data.model.Playlist
import music.hjfggzs.top.data.model.PlaylistDetailInfo
import music.hjfggzs.top.data.model.Song
import music.hjfggzs.top.data.repository.MusicRepository

class HomeViewModel(application: Application) : AndroidViewModel(application) {
    internal val musicRepo = MusicRepository()
    private val settings = SettingsManager(application)
    private val context: Context = application.applicationContext

    private val _recommendSongs = MutableStateFlow<List<Song>>(emptyList())
    val recommendSongs: StateFlow<List<Song>> = _recommendSongs.asStateFlow()
    /**
     * songPage is the last page loaded and songHasMore says whether a later one exists.
     * loadMoreSongs reads both to request songPage + 1 and to decide whether to fetch at all.
     */
    private var songPage = 1; private var songHasMore = true

    private val _playlists = MutableStateFlow<List<Playlist>>(emptyList())
    val playlists: StateFlow<List<Playlist>> = _playlists.asStateFlow()
    private var playlistPage = 1; private var playlistHasMore = true

    private val _mvs = MutableStateFlow<List<MVItem>>(emptyList())
    val mvs: StateFlow<List<MVItem>> = _mvs.asStateFlow()
    private var mvPage = 1; private var mvHasMore = true

    /**
     * Starts true so the UI shows loading before any data arrives. Only the end of loadAll clears
     * it, so it stays true when construction finds no network.
     */
    private val _isLoading = MutableStateFlow(true)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()
    /**
     * One flag shared by every load-more function and by loadPlaylistDetail. While one of them is
     * running, the guarded load-more functions do nothing.
     */
    val loadingMore = MutableStateFlow(false)

    val mvDetail = MutableStateFlow<MVDetailResponse?>(null)
    val playlistDetailInfo = MutableStateFlow<PlaylistDetailInfo?>(null)
    val plDetailSongs = MutableStateFlow<List<Song>>(emptyList())
    /**
     * Paging state for whichever playlist detail is currently loaded. It is overwritten by
     * loadPlaylistDetail and advanced by loadMorePlaylistDetail.
     */
    private var plDetailPage = 1; private var plDetailHasMore = true
    val showAllSongs = MutableStateFlow(false)
    val showAllPlaylists = MutableStateFlow(false)
    val showAllMVs = MutableStateFlow(false)
    val selectedMV = MutableStateFlow<MVItem?>(null)
    val selectedPlaylist = MutableStateFlow<Playlist?>(null)

    init {
        // Cached lists are shown at once. If loadAll succeeds, they are replaced by network
        // results.
        if (settings.keepCache) {
            CacheManager.loadRecommendSongs()?.let { _recommendSongs.value = it }
            CacheManager.loadPlaylists()?.let { _playlists.value = it }
            CacheManager.loadMVs()?.let { _mvs.value = it }
        }
        // Without a network, only the cached lists, or empty ones, are shown until loadAll is
        // called from outside.
        if (isNetworkAvailable()) loadAll()
    }

    private fun isNetworkAvailable(): Boolean {
        // Every missing piece (service, active network, capabilities) counts as offline.
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val net = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(net) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    fun loadAll() {
        viewModelScope.launch {
            _isLoading.value = true
            // Number of song pages fetched here, counting page 1. With preload off it is 2, so one
            // extra page is fetched. With preloadPages 4, pages 1 through 4 are fetched.
            val pages = if (settings.preloadEnabled) settings.preloadPages else 2

            try {
                val r = musicRepo.getRecommend(1)
                // The page numbers come from the server's pagination. For example, currentPage 1
                // of totalPages 5 leaves songHasMore true. Missing pagination counts as 1 total
                // page, so there is nothing more.
                _recommendSongs.value = r.data; songPage = r.pagination?.currentPage ?: 1
                songHasMore = songPage < (r.pagination?.totalPages ?: 1)
                // a failed later page keeps what was already loaded and still gets cached
                try {
                    // When pages is 1 or less, this range is empty and only page 1 stays loaded.
                    for (p in 2..pages) {
                        if (!songHasMore) break
                        val preRes = musicRepo.getRecommend(p)
                        _recommendSongs.value += preRes.data; songPage = preRes.pagination?.currentPage ?: p
                        songHasMore = songPage < (preRes.pagination?.totalPages ?: 1)
                    }
                } catch (_: Exception) {}
                // Empty lists are never cached, so a failed fetch does not wipe an earlier cache.
                if (settings.keepCache && _recommendSongs.value.isNotEmpty())
                    CacheManager.saveRecommendSongs(_recommendSongs.value)
            } catch (_: Exception) {}

            try {
                // Playlists preload at most 3 pages. With pages 5 this gives 3. With preload off,
                // or preloadPages of 1 or less, it gives 1.
                val playlistPages = if (settings.preloadEnabled && settings.preloadPages > 1)
                    minOf(pages, 3) else 1
                // with several pages, a failed page keeps what was already loaded and still gets cached
                try {
                    for (p in 1..playlistPages) {
                        val r = musicRepo.getPlaylistHome(p)
                        // Page 1 replaces the cached or old list. Later pages append to it.
                        if (p == 1) _playlists.value = r.data else _playlists.value += r.data
                        playlistPage = p; playlistHasMore = p < (r.pagination?.totalPages ?: 1)
                    }
                } catch (e: Exception) {
                    // In single-page mode the failure reaches the outer catch, so nothing is
                    // cached. In multi-page mode the loop stops, and the pages loaded so far are
                    // kept and cached.
                    if (playlistPages == 1) throw e
                }
                if (settings.keepCache && _playlists.value.isNotEmpty())
                    CacheManager.savePlaylists(_playlists.value)
            } catch (_: Exception) {}

            try {
                val mvPages = if (settings.preloadEnabled && settings.preloadPages > 1)
                    minOf(pages, 3) else 1
                // with several pages, a failed page keeps what was already loaded and still gets cached
                try {
                    for (p in 1..mvPages) {
                        val r = musicRepo.getMVHome(p)
                        // Each MV is tagged with the page it came from. loadMVDetail passes that
                        // page back to the repository.
                        val mvs = r.data.map { it.copy(searchPage = p) }
                        if (p == 1) _mvs.value = mvs else _mvs.value += mvs
                        mvPage = p; mvHasMore = p < (r.pagination?.totalPages ?: 1)
                    }
                } catch (e: Exception) {
                    if (mvPages == 1) throw e
                }
                if (settings.keepCache && _mvs.value.isNotEmpty())
                    CacheManager.saveMVs(_mvs.value)
            } catch (_: Exception) {}

            // Runs after all three sections, whether or not any of them failed.
            _isLoading.value = false
        }
    }

    /**
     * Fetches up to pages further pages, one per loop pass, starting at songPage + 1. It stops
     * early once the server's totalPages is reached.
     */
    fun loadMoreSongs() { if (!songHasMore || loadingMore.value) return; viewModelScope.launch {
        loadingMore.value = true
        val pages = if (settings.preloadEnabled) settings.preloadPages else 1
        try { for (p in 1..pages) { if (!songHasMore) break
            val r = musicRepo.getRecommend(songPage + 1)
            _recommendSongs.value += r.data; songPage = r.pagination?.currentPage ?: songPage
            songHasMore = songPage < (r.pagination?.totalPages ?: 1)
        } } catch (_: Exception) {}
        if (settings.keepCache && _recommendSongs.value.isNotEmpty())
            CacheManager.saveRecommendSongs(_recommendSongs.value)
        loadingMore.value = false
    } }

    /**
     * Works like loadMoreSongs, but uses the playlist page counter and flag.
     */
    fun loadMorePlaylists() { if (!playlistHasMore || loadingMore.value) return; viewModelScope.launch {
        loadingMore.value = true
        val pages = if (settings.preloadEnabled) settings.preloadPages else 1
        try { for (p in 1..pages) { if (!playlistHasMore) break
            val r = musicRepo.getPlaylistHome(playlistPage + 1)
            _playlists.value += r.data; playlistPage = r.pagination?.currentPage ?: playlistPage
            playlistHasMore = playlistPage < (r.pagination?.totalPages ?: 1)
        } } catch (_: Exception) {}
        if (settings.keepCache && _playlists.value.isNotEmpty())
            CacheManager.savePlaylists(_playlists.value)
        loadingMore.value = false
    } }

    /**
     * Works like loadMoreSongs for MVs, and tags each new item with its page.
     */
    fun loadMoreMVs() { if (!mvHasMore || loadingMore.value) return; viewModelScope.launch {
        loadingMore.value = true
        val pages = if (settings.preloadEnabled) settings.preloadPages else 1
        try { for (p in 1..pages) { if (!mvHasMore) break
            val r = musicRepo.getMVHome(mvPage + 1)
            // The tag uses the requested page number, computed before mvPage is updated from the
            // response.
            _mvs.value += r.data.map { it.copy(searchPage = mvPage + 1) }
            mvPage = r.pagination?.currentPage ?: mvPage
            mvHasMore = mvPage < (r.pagination?.totalPages ?: 1)
        } } catch (_: Exception) {}
        if (settings.keepCache && _mvs.value.isNotEmpty())
            CacheManager.saveMVs(_mvs.value)
        loadingMore.value = false
    } }

    fun loadMVDetail(mv: MVItem) {
        // Without keepCache the previous MV's detail is cleared at once. With it, the old detail
        // stays visible until the new one arrives or the request fails.
        if (!settings.keepCache) mvDetail.value = null
        viewModelScope.launch {
            try {
                // The MV is located by keyword when searchKeyword is nonempty, and otherwise by
                // artist. In both cases the stored page and index are used with it.
                mvDetail.value = if (mv.searchKeyword.isNotEmpty()) musicRepo.getMVDetail(mv.searchKeyword, mv.searchPage, mv.index)
                else musicRepo.getMVDetail(mv.artist, mv.searchPage, mv.index)
            } catch (_: Exception) {}
        }
    }

    fun loadPlaylistDetail(pid: String, page: Int = 1) {
        viewModelScope.launch {
            loadingMore.value = true
            // Only a first-page request with caching on may be answered without the network.
            if (settings.keepCache && page == 1) {
                // Reopening the playlist already shown, with songs present, triggers no reload.
                if (playlistDetailInfo.value?.pid?.toString() == pid && plDetailSongs.value.isNotEmpty()) {
                    loadingMore.value = false; return@launch
                }
                // The cached triple holds the info, the songs and the last page saved.
                val cached = CacheManager.loadPlaylistDetail(pid)
                if (cached != null) {
                    playlistDetailInfo.value = cached.first; plDetailSongs.value = cached.second
                    // More songs are assumed to remain while the cached list is shorter than
                    // totalSongs. For example, 60 cached of 100 means more remain. Paging goes on
                    // after the last page the cache holds.
                    plDetailPage = cached.third; plDetailHasMore = cached.second.size < cached.first.totalSongs
                    loadingMore.value = false; return@launch
                }
            }
            try {
                // Reached when caching is off, when a later page is requested, or when the cache
                // has no entry for this pid.
                val r = musicRepo.getPlaylistDetail(pid, page)
                if (page == 1) {
                    playlistDetailInfo.value = r.playlistInfo; plDetailSongs.value = r.data
                    if (settings.keepCache && r.playlistInfo != null)
                        CacheManager.savePlaylistDetail(pid, r.playlistInfo, r.data)
                } else {
                    plDetailSongs.value += r.data
                    if (settings.keepCache && playlistDetailInfo.value != null)
                        // Saves the whole accumulated list together with this page number, so a
                        // later cache hit resumes paging after it.
                        CacheManager.savePlaylistDetail(pid, playlistDetailInfo.value!!, plDetailSongs.value, page)
                }
                // For example, page 2 of totalPages 3 leaves plDetailHasMore true.
                plDetailPage = page; plDetailHasMore = page < (r.pagination?.totalPages ?: 1)
            } catch (_: Exception) {}
            loadingMore.value = false
        }
    }

    fun loadMorePlaylistDetail() { if (!plDetailHasMore || loadingMore.value) return; viewModelScope.launch {
        loadingMore.value = true
        val pages = if (settings.preloadEnabled) settings.preloadPages else 1
        // With no playlist info there is no pid to page through. The flag is reset before
        // returning so later loads are not blocked.
        val pid = playlistDetailInfo.value?.pid?.toString() ?: run {
            loadingMore.value = false
            return@launch
        }
        try { for (p in 1..pages) { if (!plDetailHasMore) break
            val r = musicRepo.getPlaylistDetail(pid, plDetailPage + 1)
            // The page counter moves up by one per fetched page and is not read from the server's
            // currentPage.
            plDetailSongs.value += r.data; plDetailPage += 1
            plDetailHasMore = plDetailPage < (r.pagination?.totalPages ?: 1)
        } } catch (_: Exception) {}
        if (settings.keepCache && playlistDetailInfo.value != null && plDetailSongs.value.isNotEmpty())
            // The playlist is cached again with the new last page, matching what
            // loadPlaylistDetail restores.
            CacheManager.savePlaylistDetail(pid, playlistDetailInfo.value!!, plDetailSongs.value, plDetailPage)
        loadingMore.value = false
    } }

    fun isAutoPaginationEnabled(): Boolean = settings.autoPagination
}
