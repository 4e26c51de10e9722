/*
 * Drives HomeViewModel against canned replies: the dispatcher gives each list one item per page,
 * records every request in calls as "api page", and returns 500 for the pages named in failing.
 * Each test sets the settings, builds view models and runs them through settle. Settle idles
 * Robolectric's main looper until neither isLoading nor loadingMore is set. The test then compares
 * pages(api) and the view models' flows with what those settings should allow. setUp points the
 * JVM proxy at the server and initialises ApiClient and CacheManager before any view model exists.
 */
package music.hjfggzs.top.viewmodel

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import music.hjfggzs.top.data.SettingsManager
import music.hjfggzs.top.data.api.ApiClient
import music.hjfggzs.top.data.local.CacheManager
import music.hjfggzs.top.data.model.MVItem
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
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.util.concurrent.CopyOnWriteArrayList

/** Robolectric's default network lacks NET_CAPABILITY_INTERNET, and HomeViewModel loads only with it. */
fun online(context: Context) {
    val cm = context.getSystemService(ConnectivityManager::class.java)
    // The shadow capabilities are given the internet capability that the view model's connectivity
    // check looks for.
    val caps = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) }
    // Registers the capabilities for the current active network, which is the one a lookup through
    // getNetworkCapabilities(activeNetwork) reads.
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
}

/** HomeViewModel's paging and cache rules against a MockWebServer reached as the JVM's HTTP proxy; every list has 9 pages. */
@RunWith(RobolectricTestRunner::class)
class HomeViewModelRulesTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Settings written through this instance are the ones the view models built on the same
     * application read, so each test sets them before building a HomeViewModel.
     */
    private val settings = SettingsManager(app)
    private val server = MockWebServer()
    /**
     * The dispatcher thread appends to this list while the test thread reads and clears it, so a
     * copy-on-write list is used; an entry looks like "recommend 2".
     */
    private val calls = CopyOnWriteArrayList<String>() // "api page"
    /**
     * Volatile because the test thread sets it while the dispatcher thread reads it; "all" fails
     * every request, and any other entry fails only that exact api and page.
     */
    @Volatile private var failing: Set<String> = emptySet() // "api page", or "all"

    @Before fun setUp() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // A request that arrives through the proxy carries an absolute URL, so the second
                // token of the request line can be parsed by toHttpUrl.
                val url = request.requestLine.split(' ')[1].toHttpUrl()
                val api = url.queryParameter("api")
                // The page is read from pn, else from p, else taken as 1, so a request with no
                // page, such as a detail lookup, is logged as page 1.
                val p = (url.queryParameter("pn") ?: url.queryParameter("p") ?: "1").toInt()
                calls += "$api $p"
                // The request is logged before the failure check, so a failed page still shows in
                // calls as asked for.
                if ("all" in failing || "$api $p" in failing) return MockResponse().setResponseCode(500)
                // Every list claims nine pages, so any stop before page 9 in the assertions comes
                // from the view model's own limits and not from the server.
                val paging = """"pagination":{"current_page":$p,"total_pages":9}"""
                // Each page holds one item named after its page (song s3, playlist p3, MV m3 on
                // page 3), so assertions read page numbers off the loaded items; any other api
                // gets a play_url built from msg, e.g. msg=a gives u-a.
                return MockResponse().setBody(when (api) {
                    "recommend" -> """{"data":[{"id":$p,"name":"s$p"}],$paging}"""
                    "playlist_home" -> """{"data":[{"id":"p$p"}],$paging}"""
                    "mv_home" -> """{"data":[{"name":"m$p","artist":"a"}],$paging}"""
                    "playlist_detail" -> """{"data":[{"id":$p}],"playlist_info":{"pid":7,"total_songs":9},$paging}"""
                    else -> """{"play_url":"u-${url.queryParameter("msg")}"}"""
                })
            }
        }
        server.start()
        // The client's plain-HTTP requests go to the mock server as a proxy, so the app keeps its
        // own URLs; tearDown clears both properties so no later test is sent to a stopped port.
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", server.port.toString())
        // ApiClient and CacheManager are initialised with this test's application before any view
        // model is made.
        ApiClient.init(app)
        CacheManager.init(app)
        online(app)
    }

    @After fun tearDown() {
        System.clearProperty("http.proxyHost")
        System.clearProperty("http.proxyPort")
        server.shutdown()
    }

    /**
     * Runs action, then idles the main looper and sleeps 20 ms, repeating while isLoading or
     * loadingMore is set, for at most ten seconds and without failing on timeout. The body runs at
     * least once, so work posted by action starts even if both flags are still false. It returns
     * the view model, so calls can chain.
     */
    private fun HomeViewModel.settle(action: HomeViewModel.() -> Unit = {}): HomeViewModel {
        action()
        val end = System.currentTimeMillis() + 10_000
        do {
            // Idling runs only the main-looper tasks already queued; the sleep gives the network
            // threads time to finish and post their results.
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20)
        } while ((isLoading.value || loadingMore.value) && System.currentTimeMillis() < end)
        return this
    }

    /**
     * Lists the pages requested for one api in arrival order: calls ["recommend 1", "mv_home 1",
     * "recommend 2"] give [1, 2] for recommend. The trailing space keeps a name from matching a
     * longer one that starts with it.
     */
    private fun pages(api: String) = calls.filter { it.startsWith("$api ") }.map { it.substringAfter(' ').toInt() }

    @Test fun preloadSettingsSetThePagesAndPlaylistsAndMvsStopAtThree() {
        HomeViewModel(app).settle().settle { loadMorePlaylists() }
        assertEquals(listOf(1, 2), pages("recommend"))
        assertEquals(listOf(1, 2), pages("playlist_home"))
        assertEquals(listOf(1), pages("mv_home"))

        // Clearing calls leaves only the second view model's requests for the checks that follow.
        calls.clear()
        settings.preloadEnabled = true
        settings.preloadPages = 5
        // The load more starts only after settle has seen the first load end, so its pages follow
        // the preloaded ones in calls and each page list stays in request order.
        val vm = HomeViewModel(app).settle().settle { loadMoreMVs() }
        assertEquals(listOf(1, 2, 3, 4, 5), pages("recommend"))
        assertEquals(listOf(1, 2, 3), pages("playlist_home"))
        assertEquals(listOf(1, 2, 3, 4, 5, 6, 7, 8), pages("mv_home"))
        // Each MV keeps the page it came from, for its detail lookup.
        assertEquals((1..8).toList(), vm.mvs.value.map { it.searchPage })
    }

    @Test fun aFailedLaterPageKeepsWhatLoadedAndCachesIt() {
        settings.keepCache = true
        settings.preloadEnabled = true
        settings.preloadPages = 3
        // One failing page per list, each before that list's last preloaded page; each list is
        // expected to keep only the pages before its failure: s1; p1 and p2; m1.
        failing = setOf("recommend 2", "playlist_home 3", "mv_home 2")
        val vm = HomeViewModel(app).settle()
        assertEquals(listOf("s1"), vm.recommendSongs.value.map { it.name })
        assertEquals(listOf("p1", "p2"), vm.playlists.value.map { it.id })
        assertEquals(listOf("m1"), vm.mvs.value.map { it.name })
        // The cache must hold exactly what is shown, so the partial lists are stored and not
        // dropped because of the failure.
        assertEquals(vm.recommendSongs.value, CacheManager.loadRecommendSongs())
        assertEquals(vm.playlists.value, CacheManager.loadPlaylists())
        assertEquals(vm.mvs.value, CacheManager.loadMVs())
    }

    @Test fun keepCacheServesListsAndPlaylistDetailFromTheCacheAndKeepsTheOldMvDetail() {
        settings.keepCache = true
        // With working replies this first view model fills the cache with two recommend pages, one
        // playlist page and page 1 of playlist 7.
        HomeViewModel(app).settle { loadPlaylistDetail("7") }
        // From here every request gets a 500, so anything the second view model shows has to come
        // from the cache.
        failing = setOf("all")
        calls.clear()
        val vm = HomeViewModel(app).settle { loadPlaylistDetail("7") }
        assertEquals(listOf("s1", "s2"), vm.recommendSongs.value.map { it.name })
        assertEquals(listOf("p1"), vm.playlists.value.map { it.id })
        assertEquals(listOf(1L), vm.plDetailSongs.value.map { it.id })
        // The empty list shows that the cached detail of playlist 7 was used without any request,
        // not even a failed refresh.
        assertEquals(emptyList<Int>(), pages("playlist_detail"))

        // Reopened from the cache after a load more, paging goes on after the pages it holds.
        failing = emptySet()
        // The first view model fetches page 2; the new view model below reopens playlist 7 from
        // the cache and must ask for page 3, not page 2 again, which gives [2, 3].
        vm.settle { loadMorePlaylistDetail() }
        HomeViewModel(app).settle { loadPlaylistDetail("7") }.settle { loadMorePlaylistDetail() }
        assertEquals(listOf(2, 3), pages("playlist_detail"))
        assertEquals(listOf(1L, 2L, 3L), CacheManager.loadPlaylistDetail("7")!!.second.map { it.id })

        // The catch-all branch of the dispatcher answers this lookup with play_url u-a, built from
        // its msg.
        vm.loadMVDetail(MVItem(artist = "a", searchPage = 1, index = 1))
        // This loop waits on mvDetail itself rather than on the loading flags that settle watches.
        while (vm.mvDetail.value == null) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        failing = setOf("all") // no later detail can land while the rules below are checked
        // With keepCache on and every request failing, the earlier detail for artist a is expected
        // to stay in mvDetail.
        vm.loadMVDetail(MVItem(artist = "b"))
        assertEquals("u-a", vm.mvDetail.value?.playUrl)
        // keepCache is changed after the view model was built, and the next assertion expects the
        // change to count, so the setting is expected to be read at call time.
        settings.keepCache = false
        vm.loadMVDetail(MVItem(artist = "c"))
        // This is checked with no idling, so mvDetail is expected to be cleared as soon as
        // loadMVDetail is called, before any reply.
        assertNull(vm.mvDetail.value)
    }
}
