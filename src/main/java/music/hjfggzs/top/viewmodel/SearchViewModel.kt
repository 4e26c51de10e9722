/*
 * Holds the search screen's state as StateFlows and runs song, playlist and MV searches through
 * MusicRepository, with the tab index (0 songs, 1 playlists, 2 MVs) choosing which one search()
 * runs. Typing goes through updateQuery, which clears results and, after a 300 ms pause, fetches
 * suggestions plus a top song for the first suggestion. Submitting goes through searchImmediately
 * or searchKeyword, which record the keyword in PreferencesManager history and start page 1. Each
 * search function writes its own list, hasMore and the shared searchPage counter, can fetch extra
 * pages at once, and with keepCache stores page-1 results in CacheManager. loadMore continues from
 * searchPage.
 */
package music.hjfggzs.top.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import music.hjfggzs.top.data.SettingsManager
import music.hjfggzs.top.data.local.CacheManager
import music.hjfggzs.top.data.local.PreferencesManager
import music.hjfggzs.top.data.model.MVItem
import music.hjfggzs.top.data.model.Playlist
import music.hjfggzs.top.data.model.Song
import music.hjfggzs.top.data.model.SongIdRegistry
import music.hjfggzs.top.data.model.songIdLong
import music.hjfggzs.top.data.repository.MusicRepository

class SearchViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        val musicSources = listOf("酷我音乐", "QQ音乐", "网易云音乐")

        /**
         * Known sources get a fixed short label; any other name falls back to its first two
         * characters, or the whole name if it is shorter.
         */
        fun shortSourceName(source: String): String = when (source) {
            "QQ音乐" -> "QQ"
            "网易云音乐" -> "网易"
            "酷我音乐" -> "酷我"
            else -> source.take(2)
        }
    }

    private val musicRepo = MusicRepository()
    private val settings = SettingsManager(application)
    private val prefs = PreferencesManager(application)

    private val _query = MutableStateFlow("")
    val query: StateFlow<String> = _query.asStateFlow()

    private val _selectedSource = MutableStateFlow("QQ音乐")
    val selectedSource: StateFlow<String> = _selectedSource.asStateFlow()

    private val _searchResults = MutableStateFlow<List<Song>>(emptyList())
    val searchResults: StateFlow<List<Song>> = _searchResults.asStateFlow()

    private val _playlistResults = MutableStateFlow<List<Playlist>>(emptyList())
    val playlistResults: StateFlow<List<Playlist>> = _playlistResults.asStateFlow()

    private val _mvResults = MutableStateFlow<List<MVItem>>(emptyList())
    val mvResults: StateFlow<List<MVItem>> = _mvResults.asStateFlow()

    private val _suggestions = MutableStateFlow<List<String>>(emptyList())
    val suggestions: StateFlow<List<String>> = _suggestions.asStateFlow()

    /**
     * Read from preferences once at construction; every later change re-reads or clears it, so the
     * flow mirrors what is stored.
     */
    private val _searchHistory = MutableStateFlow(prefs.getSearchHistory())
    val searchHistory: StateFlow<List<String>> = _searchHistory.asStateFlow()

    private val _suggestSong = MutableStateFlow<Song?>(null)
    val suggestSong: StateFlow<Song?> = _suggestSong.asStateFlow()

    private val _isSearching = MutableStateFlow(false)
    val isSearching: StateFlow<Boolean> = _isSearching.asStateFlow()

    private val _loadingMore = MutableStateFlow(false)
    val loadingMore: StateFlow<Boolean> = _loadingMore.asStateFlow()

    private val _hasMore = MutableStateFlow(false)
    val hasMore: StateFlow<Boolean> = _hasMore.asStateFlow()

    private val _searchTab = MutableStateFlow(0)
    val searchTab: StateFlow<Int> = _searchTab.asStateFlow()

    val selectedMV = MutableStateFlow<MVItem?>(null)

    /**
     * The last page number merged into the current tab's list; it is shared by all three tabs, so
     * loadMore asks for searchPage + 1 of whichever tab is active.
     */
    private var searchPage = 1
    private var suggestJob: Job? = null
    private var searchJob: Job? = null
    private var loadMoreJob: Job? = null

    /**
     * Every call cancels the previous suggestion job, so only the text from the last keystroke
     * followed by a 300 ms pause reaches the repository.
     */
    fun updateQuery(text: String) {
        _query.value = text
        suggestJob?.cancel()
        _suggestSong.value = null

        if (text.isEmpty()) {
            _suggestions.value = emptyList()
            _suggestSong.value = null
            // With keepCache on, erasing the query leaves the old results visible instead of
            // blanking the screen.
            if (!settings.keepCache) {
                _searchResults.value = emptyList()
                _playlistResults.value = emptyList()
                _mvResults.value = emptyList()
            }
            return
        }

        // Clear results immediately on keystroke
        _searchResults.value = emptyList()
        _playlistResults.value = emptyList()
        _mvResults.value = emptyList()
        // Paging restarts as well, so a loadMore before the next search cannot ask for page 2 of
        // the new text.
        _hasMore.value = false
        searchPage = 1

        // Fetch suggestions
        suggestJob = viewModelScope.launch {
            delay(300)
            try {
                val suggestRes = musicRepo.searchSuggest(text)
                _suggestions.value = suggestRes.data
                // The top song is found by searching the first suggestion, not the typed text, on
                // the currently selected source; a blank or missing first suggestion clears it.
                val first = suggestRes.data.firstOrNull()?.trim() ?: ""
                if (first.isNotEmpty()) {
                    val source = _selectedSource.value
                    val songRes = musicRepo.searchSong(first, 1, source)
                    _suggestSong.value = songRes.data?.songs?.firstOrNull()?.withSource(source)
                } else {
                    _suggestSong.value = null
                }
            } catch (_: Exception) {
                _suggestSong.value = null
            }
        }
    }

    /**
     * Blank or whitespace-only queries are ignored; otherwise the trimmed keyword is saved and
     * history is re-read, so the stored order and any limit set by PreferencesManager show up in
     * the UI.
     */
    fun searchImmediately() {
        val q = _query.value.trim()
        if (q.isEmpty()) return
        prefs.saveSearchKeyword(q)
        _searchHistory.value = prefs.getSearchHistory()
        suggestJob?.cancel()
        _suggestions.value = emptyList()
        _suggestSong.value = null
        search(page = 1)
    }

    /**
     * Puts the trimmed keyword into the query first, because searchImmediately and search read
     * _query rather than taking an argument.
     */
    fun searchKeyword(keyword: String) {
        val q = keyword.trim()
        if (q.isEmpty()) return
        _query.value = q
        searchImmediately()
    }

    /**
     * Only the song list depends on the source, since searchPlaylist and searchMV take no source;
     * a new search runs only when the songs tab is open and the query is not blank.
     */
    fun setMusicSource(source: String) {
        if (_selectedSource.value == source) return
        _selectedSource.value = source

        _suggestSong.value = null
        _suggestions.value = emptyList()
        _searchResults.value = emptyList()
        // The playlist and MV tabs keep their paging, as their results stay.
        if (_searchTab.value == 0) { _hasMore.value = false; searchPage = 1 }
        if (_query.value.trim().isNotEmpty() && _searchTab.value == 0) {
            search(page = 1)
        }
    }

    fun clearSearchHistory() {
        prefs.clearSearchHistory()
        _searchHistory.value = emptyList()
    }

    fun removeSearchKeyword(keyword: String) {
        prefs.removeSearchKeyword(keyword)
        _searchHistory.value = prefs.getSearchHistory()
    }

    /**
     * Switching tabs always starts page 1 for the new tab, which may be served from cache for
     * songs or MVs.
     */
    fun setSearchTab(tab: Int) {
        if (_searchTab.value == tab) return
        _searchTab.value = tab
        search(page = 1)
    }

    /**
     * Page 1 may be answered from CacheManager without a network call; any other page, or a cache
     * miss, launches searchJob.
     */
    fun search(page: Int = 1) {
        val q = _query.value.trim()
        if (q.isEmpty()) return
        // A new search (another source, tab or query) stops the one still running, so its pages
        // cannot land in the new results; so does a load of more pages.
        searchJob?.cancel()
        loadMoreJob?.cancel()

        // Check cache for keep cache mode
        if (settings.keepCache && page == 1) {
            // Song results are cached per source under the key from songSearchCacheKey, while MV
            // results use the bare query, so one entry can hold both lists for different keys.
            val cacheKey = if (_searchTab.value == 0) songSearchCacheKey(q) else q
            val cached = CacheManager.loadSearchResults(cacheKey)
            if (cached != null) {
                when (_searchTab.value) {
                    // A cached but empty list counts as a miss and falls through to a network
                    // search; the playlists tab has no case here, so it always fetches.
                    0 -> if (cached.songs.isNotEmpty()) { _searchResults.value = cached.songs; _hasMore.value = false; return }
                    2 -> if (cached.mvs.isNotEmpty()) { _mvResults.value = cached.mvs; _hasMore.value = false; return }
                }
            }
        }

        searchJob = viewModelScope.launch {
            // Page 1 shows the full-screen spinner, later pages the footer spinner; both are reset
            // after the when block, including after an exception.
            if (page == 1) _isSearching.value = true else _loadingMore.value = true
            try {
                when (_searchTab.value) {
                    0 -> searchSongs(q, page)
                    1 -> searchPlaylists(q, page)
                    2 -> searchMVs(q, page)
                }
            } catch (_: Exception) {
                // 搜索异常
            }
            _isSearching.value = false
            _loadingMore.value = false
        }
    }

    /**
     * Tags a song with the source it was searched on and sets apiId from SongIdRegistry for that
     * song's numeric id.
     */
    private fun Song.withSource(source: String): Song {
        val rawId = SongIdRegistry.rawFor(songIdLong()) ?: ""
        return copy(source = source, apiId = rawId)
    }

    private suspend fun searchSongs(q: String, page: Int) {
        val source = _selectedSource.value
        val res = musicRepo.searchSong(q, page, source)
        val songs = res.data?.songs?.map { it.withSource(source) } ?: emptyList()
        if (page == 1) {
            _searchResults.value = songs
        } else {
            // Later pages are appended, so the list grows in page order.
            _searchResults.value = _searchResults.value + songs
        }

        _hasMore.value = res.data?.hasMore == true
        searchPage = page

        // Preload
        if (settings.preloadEnabled && page == 1 && _hasMore.value) {
            // Preload is capped at page 5: with preloadPages 8 it fetches pages 2 to 5, and with 1
            // or less the range 2..pages is empty and nothing is fetched. A failing page stops the
            // loop but keeps what was already added.
            val pages = minOf(settings.preloadPages, 5)
            for (p in 2..pages) {
                try {
                    val preRes = musicRepo.searchSong(q, p, source)
                    val preSongs = preRes.data?.songs?.map { it.withSource(source) } ?: emptyList()
                    _searchResults.value = _searchResults.value + preSongs
                    // 更新 hasMore 状态
                    _hasMore.value = preRes.data?.hasMore == true
                    // 更新分页状态
                    searchPage = p
                } catch (_: Exception) { break }
            }
        }

        // Cache; a stopped search saves nothing, as the results are now another search's.
        currentCoroutineContext().ensureActive()
        if (settings.keepCache && page == 1) {
            val cacheKey = songSearchCacheKey(q)
            val existingCache = CacheManager.loadSearchResults(cacheKey)
            // Keeps the MVs already cached for this key, or else the current MV list, so saving
            // songs does not drop them.
            CacheManager.saveSearchResults(cacheKey, _searchResults.value, existingCache?.mvs ?: _mvResults.value)
        }
    }

    private suspend fun searchPlaylists(q: String, page: Int) {
        val res = musicRepo.searchPlaylist(q, page)
        val list = res.data?.list ?: emptyList()
        if (page == 1) {
            _playlistResults.value = list
        } else {
            _playlistResults.value = _playlistResults.value + list
        }

        val total = res.data?.total?.toIntOrNull() ?: 0
        // A total of 0 or an unparsable total means unknown, so more is assumed while pages come
        // back non-empty; for example a total of 45 with 20 items gives true, and 45 items gives
        // false.
        _hasMore.value = list.isNotEmpty() && (total == 0 || _playlistResults.value.size < total)
        searchPage = page

        // Preload playlists (if enabled)
        if (settings.preloadEnabled && page == 1 && _hasMore.value) {
            // Playlist and MV preloads stop at page 3, and an empty playlist page ends the preload
            // at once.
            val pages = minOf(settings.preloadPages, 3)
            for (p in 2..pages) {
                try {
                    val preRes = musicRepo.searchPlaylist(q, p)
                    val preList = preRes.data?.list ?: emptyList()
                    if (preList.isEmpty()) break
                    _playlistResults.value = _playlistResults.value + preList
                    // 更新分页状态
                    // If a later page gives no usable total, the total from the first page is
                    // used.
                    val totalCount = preRes.data?.total?.toIntOrNull() ?: total
                    _hasMore.value = totalCount == 0 || _playlistResults.value.size < totalCount
                    searchPage = p
                } catch (_: Exception) { break }
            }
        }
    }

    private suspend fun searchMVs(q: String, page: Int) {
        val res = musicRepo.searchMV(q, page)
        // Each MV gets a 1-based index within its page plus the keyword and page it came from, so
        // page 2 restarts at 1.
        val mvList = res.data.mapIndexed { idx, mv ->
            mv.copy(index = idx + 1, searchKeyword = q, searchPage = page)
        }
        if (page == 1) {
            _mvResults.value = mvList
        } else {
            _mvResults.value = _mvResults.value + mvList
        }
        val pag = res.pagination
        // Missing pagination counts as page 1 of 1, which gives no more pages; page 2 of 3 gives
        // true, page 3 of 3 gives false.
        _hasMore.value = (pag?.currentPage ?: 1) < (pag?.totalPages ?: 1)
        searchPage = page

        // Preload MVs
        if (settings.preloadEnabled && page == 1 && _hasMore.value) {
            val pages = minOf(settings.preloadPages, 3)
            for (p in 2..pages) {
                try {
                    val preRes = musicRepo.searchMV(q, p)
                    val preList = preRes.data.mapIndexed { idx, mv ->
                        mv.copy(index = idx + 1, searchKeyword = q, searchPage = p)
                    }
                    _mvResults.value = _mvResults.value + preList
                    // 更新分页状态
                    val prePag = preRes.pagination
                    _hasMore.value = (prePag?.currentPage ?: 1) < (prePag?.totalPages ?: 1)
                    searchPage = p
                } catch (_: Exception) { break }
            }
        }

        // Cache
        currentCoroutineContext().ensureActive()
        if (settings.keepCache && page == 1) {
            val existingCache = CacheManager.loadSearchResults(q)
            // Saves under the bare query and keeps the songs already in that entry, or else the
            // current song list.
            CacheManager.saveSearchResults(q, existingCache?.songs ?: _searchResults.value, _mvResults.value)
        }
    }

    private fun songSearchCacheKey(keyword: String): String {
        return "song:${_selectedSource.value}:$keyword"
    }

    fun loadMore() {
        // Ignored while a page is already loading or the last response reported no more; it does
        // not go through search(), so the page-1 cache is never consulted.
        if (!_hasMore.value || _loadingMore.value) return
        loadMoreJob = viewModelScope.launch {
            _loadingMore.value = true
            val q = _query.value.trim()
            if (q.isEmpty()) { _loadingMore.value = false; return@launch }
            // With preload on, one call fetches up to preloadPages pages; each step reads the
            // updated searchPage and stops asking once hasMore turns false.
            val pagesToLoad = if (settings.preloadEnabled) settings.preloadPages else 1
            try {
                when (_searchTab.value) {
                    0 -> repeat(pagesToLoad) { if (_hasMore.value) searchSongs(q, searchPage + 1) }
                    1 -> repeat(pagesToLoad) { if (_hasMore.value) searchPlaylists(q, searchPage + 1) }
                    2 -> repeat(pagesToLoad) { if (_hasMore.value) searchMVs(q, searchPage + 1) }
                }
            } catch (_: Exception) {
                // 搜索异常
            }
            _loadingMore.value = false
        }
    }

    /**
     * Resets query, results and paging, but leaves the source, tab and search history as they are.
     */
    fun clearResults() {
        _searchResults.value = emptyList()
        _playlistResults.value = emptyList()
        _mvResults.value = emptyList()
        _query.value = ""
        _suggestions.value = emptyList()
        _suggestSong.value = null
        _hasMore.value = false
        searchPage = 1
    }

    /**
     * Reads the setting on each call, so changes take effect without recreating the ViewModel.
     */
    fun isAutoPaginationEnabled(): Boolean = settings.autoPagination
}
