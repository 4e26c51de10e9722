/*
 * Checks SearchViewModel's per-source song cache, its preload caps, its source switching and the
 * playlist hasMore rule. The dispatcher logs each request as "api page", reads the search term
 * from key or msg, and shapes the reply by it: song pages always claim hasMore, MV lists claim 99
 * pages, and playlist replies follow the t<N>, empty and other keys. Each step goes through run,
 * which applies an action and then idles the main looper until neither isSearching nor loadingMore
 * is set, or ten seconds pass.
 */
package music.hjfggzs.top.viewmodel

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import music.hjfggzs.top.data.SettingsManager
import music.hjfggzs.top.data.api.ApiClient
import music.hjfggzs.top.data.local.CacheManager
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

/** SearchViewModel against a MockWebServer reached as the JVM's HTTP proxy. */
@RunWith(RobolectricTestRunner::class)
class SearchViewModelRulesTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val settings = SettingsManager(app)
    private val server = MockWebServer()
    /**
     * The dispatcher thread appends while the test thread reads, hence a copy-on-write list.
     */
    private val calls = CopyOnWriteArrayList<String>() // "api page"

    @Before fun setUp() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val url = request.requestLine.split(' ')[1].toHttpUrl()
                val api = url.queryParameter("api")
                // The page is read from pn, else p, else 1, and the term from key, else msg, so
                // one dispatcher serves every search api.
                val page = (url.queryParameter("pn") ?: url.queryParameter("p") ?: "1").toInt()
                val key = url.queryParameter("key") ?: url.queryParameter("msg")
                calls += "$api $page"
                // Playlist keys: "t<N>" sends total N, "empty" an empty page, any other no total.
                val lists = if (key == "empty") "[]" else """[{"id":"${page}a"},{"id":"${page}b"}]"""
                // For t3 this yields "total":"3", sent as a string, ahead of the list; a key not
                // starting with t adds no total.
                val total = key?.removePrefix("t")?.takeIf { key.startsWith("t") }?.let { "\"total\":\"$it\"," } ?: ""
                // QQ音乐's song pages after the first come late for the key "late".
                val late = key == "late" && page > 1 && url.queryParameter("source") == "QQ音乐"
                // Song pages always claim hasMore and are named source plus page, so results show
                // where they came from; search_mv claims 99 pages, so only the view model's own
                // limit stops it.
                return MockResponse().setBodyDelay(if (late) 1000L else 0L, TimeUnit.MILLISECONDS).setBody(when (api) {
                    "search_with_source" -> """{"code":200,"data":{"songs":[{"id":$page,"name":"${url.queryParameter("source")}$page"}],"hasMore":true}}"""
                    "search_playlist" -> """{"code":200,"data":{$total"list":$lists}}"""
                    "search_mv" -> """{"code":200,"data":[{"name":"m$page"}],"pagination":{"current_page":$page,"total_pages":99}}"""
                    else -> """{"code":200}"""
                })
            }
        }
        server.start()
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", server.port.toString())
        ApiClient.init(app)
    }

    @After fun tearDown() {
        System.clearProperty("http.proxyHost")
        System.clearProperty("http.proxyPort")
        server.shutdown()
    }

    /**
     * As a member extension, this run takes precedence over the standard library's run inside this
     * class, so vm.run { } always waits afterwards. The loop body runs at least once, ten seconds
     * at most, and a timeout does not fail the test.
     */
    private fun SearchViewModel.run(action: SearchViewModel.() -> Unit) {
        action()
        val end = System.currentTimeMillis() + 10_000
        do {
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20)
        } while ((isSearching.value || loadingMore.value) && System.currentTimeMillis() < end)
    }

    /**
     * Lists the pages requested for one api in arrival order; the trailing space keeps one api
     * name from matching a longer one.
     */
    private fun pages(api: String) = calls.filter { it.startsWith("$api ") }.map { it.substringAfter(' ').toInt() }

    @Test fun songCacheIsKeptPerSourceAndMvsUnderTheBareKeyword() {
        settings.keepCache = true
        CacheManager.init(app)
        val vm = SearchViewModel(app)
        vm.run { updateQuery("k"); searchImmediately() }
        // Song results are cached under song:<source>:<keyword>, so the default source's first
        // page is stored and the other source has nothing until it is searched.
        assertEquals("QQ音乐1", CacheManager.loadSearchResults("song:QQ音乐:k")!!.songs.single().name)
        assertNull(CacheManager.loadSearchResults("song:酷我音乐:k"))
        vm.run { setMusicSource("酷我音乐") }
        assertEquals("酷我音乐1", CacheManager.loadSearchResults("song:酷我音乐:k")!!.songs.single().name)
        vm.run { setMusicSource("QQ音乐") } // from the cache, no request
        // Going back to the first source is served from its cache, so only one song request per
        // source was made: [1, 1].
        assertEquals(listOf(1, 1), pages("search_with_source"))
        assertEquals("QQ音乐1", vm.searchResults.value.single().name)
        vm.run { setSearchTab(2) }
        // MV results are cached under the bare keyword k, with no tab or source prefix.
        assertEquals("m1", CacheManager.loadSearchResults("k")!!.mvs.single().name)
    }

    @Test fun preloadFetchesAtMostFiveSongPagesAndThreePlaylistOrMvPages() {
        settings.preloadEnabled = true
        // preloadPages 10 is above every cap, and the server always offers more pages, so the
        // pages seen are the caps themselves: five for songs, three for playlists and MVs.
        settings.preloadPages = 10
        val vm = SearchViewModel(app)
        vm.run { updateQuery("k"); searchImmediately() }
        vm.run { setSearchTab(1) }
        vm.run { setSearchTab(2) }
        assertEquals(listOf(1, 2, 3, 4, 5), pages("search_with_source"))
        assertEquals(listOf(1, 2, 3), pages("search_playlist"))
        assertEquals(listOf(1, 2, 3), pages("search_mv"))
    }

    @Test fun anotherSourceStopsTheSearchStillPreloading() {
        settings.preloadEnabled = true
        settings.preloadPages = 3
        val vm = SearchViewModel(app)
        // The key late slows the default source's pages after the first by one second each.
        vm.updateQuery("late")
        vm.searchImmediately()
        // Waits only for the first page, which is not delayed, so pages 2 and 3 of the old source
        // are still pending when the source changes.
        while (vm.searchResults.value.isEmpty()) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        vm.run { setMusicSource("酷我音乐") }
        // 75 rounds of idling plus a 20 ms sleep outlast the one-second delay, so any late page of
        // the old source would have arrived and could have replaced the results.
        repeat(75) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) } // past QQ音乐's late pages
        assertEquals(listOf("酷我音乐1", "酷我音乐2", "酷我音乐3"), vm.searchResults.value.map { it.name })
    }

    @Test fun playlistHasMoreFollowsTheTotalOrElseNonEmptyPages() {
        val vm = SearchViewModel(app)
        // Tab 1 is set once and kept for all four searches.
        vm.setSearchTab(1)
        // With two playlists per page: t3 gives total 3, more than the 2 loaded, so hasMore is
        // true; t2 is fully loaded, so false. With no total, the rule falls back to whether the
        // page had items, which gives true for two and false for the empty key.
        val hasMore = listOf("t3", "t2", "none", "empty").associateWith { key ->
            vm.run { updateQuery(key); searchImmediately() }
            vm.hasMore.value
        }
        assertEquals(mapOf("t3" to true, "t2" to false, "none" to true, "empty" to false), hasMore)
    }
}
