/*
 * Exercises PlayerViewModel, MusicPlayer and LibraryViewModel against a MockWebServer reached as
 * the JVM's HTTP proxy. Its dispatcher picks a canned JSON reply by the api query parameter and
 * answers anything else, the audio download included, with the body AUDIO. Every api name is
 * logged in calls under a lock, because the dispatcher thread writes while the test thread reads.
 * Tests start a play or a load, then waitFor polls the main looper until a condition holds.
 * tearDown clears the proxy, stops the server and calls resetPlayer.
 */
package music.hjfggzs.top.viewmodel

import android.app.Application
import android.os.Looper
import androidx.media3.common.Player
import androidx.test.core.app.ApplicationProvider
import music.hjfggzs.top.data.SettingsManager
import music.hjfggzs.top.data.api.ApiClient
import music.hjfggzs.top.data.local.CacheManager
import music.hjfggzs.top.data.local.LocalHistoryStore
import music.hjfggzs.top.data.model.Song
import music.hjfggzs.top.player.MusicPlayer
import music.hjfggzs.top.resetPlayer
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlaybackAndLibraryTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val server = MockWebServer()
    /**
     * A plain list, so the dispatcher and the clearing step guard it with synchronized(calls).
     */
    private val calls = mutableListOf<String>()
    /**
     * The song has two qualities, mp3 then flac; the lyrics are two timed LRC lines. The one
     * favourite has item_id "7", matching song rid 7. The two history rows are item 1, numeric and
     * dated 2000, and item "2", a string, dated 2001.
     */
    private val replies = mapOf(
        "get_song_with_source" to """{"data":[{"url":"http://music.example/a.mp3","type":"mp3"},{"url":"http://music.example/a.flac","type":"flac"}]}""",
        "get_lyrics_with_source" to """{"gc":"[00:01.00]Hello\n[00:02.00]World"}""",
        "add_history" to """{"code":200}""",
        "favorites" to """{"code":200,"data":[{"type":"song","item_id":"7","data":{"rid":7}}]}""",
        "history" to """{"code":200,"data":[{"id":"9","item_id":1,"played_at":"2000-01-01 00:00:00","data":{"rid":1}},""" +
            """{"id":"10","item_id":"2","played_at":"2001-01-01 00:00:00","data":{"rid":2}}]}"""
    )

    @Before
    fun setUp() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // The api name is read from the raw request line, so it works on the proxied
                // absolute URL; a request without api logs an empty string.
                val api = Regex("api=(\\w+)").find(request.requestLine)?.groupValues?.get(1) ?: ""
                synchronized(calls) { calls += api }
                // Song id 8 always fails with a 500 for the failed-song test; the & after the id
                // keeps ids such as 80 from matching.
                if (api == "get_song_with_source" && "id=8&" in request.requestLine) return MockResponse().setResponseCode(500)
                return MockResponse().setBody(replies[api] ?: "AUDIO")
            }
        }
        server.start()
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", server.port.toString())
        ApiClient.init(app)
    }

    @After
    fun tearDown() {
        System.clearProperty("http.proxyHost")
        System.clearProperty("http.proxyPort")
        server.shutdown()
        resetPlayer()
    }

    /**
     * Polls every 20 ms for up to 15 seconds, then asserts the condition, so a timeout fails here
     * with "timed out" rather than at a later assertion.
     */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue("timed out", done())
    }

    @Test
    fun playingASongFetchesQualitiesPicksTheDefaultCachesAudioAndLoadsLyricsFavouriteAndHistory() {
        // keepCache is on and the default quality is flac, so flac, the second of the two
        // qualities offered, is expected to be chosen and played from a cached file.
        SettingsManager(app).apply { keepCache = true; defaultQuality = "flac" }
        CacheManager.init(app)
        // LocalHistoryStore is emptied so that the single() check below sees only this play.
        LocalHistoryStore.clear()
        MusicPlayer.init(app)
        val vm = PlayerViewModel(app)
        vm.playSong(Song(rid = 7, name = "S", artist = "A"))
        // isLoading turning false is taken as the end of the whole play; qualities, audio, lyrics,
        // favourite and history are all checked right after.
        waitFor { !vm.isLoading.value }

        assertNull(vm.errorMessage.value)
        assertEquals(listOf("mp3", "flac"), vm.availableQualities.value.map { it.type })
        assertEquals("flac", vm.currentQuality.value?.type)
        val played = MusicPlayer.exoPlayer!!.currentMediaItem!!.localConfiguration!!.uri.toString()
        // The media item must be a local file named artist - name_quality.audio, here A -
        // S_flac.audio, which shows the flac audio was stored in the cache before playing.
        assertTrue(played, played.startsWith("file://") && played.endsWith("A - S_flac.audio"))
        assertEquals(listOf("Hello", "World"), vm.lyrics.value.map { it.text })
        // True because the favourites reply lists item_id "7" of type song, the same as rid 7.
        assertTrue(vm.isFavorited.value)
        val local = LocalHistoryStore.history.single()
        assertEquals(7L, local.itemId)
        // played_at must be a local time in yyyy-MM-dd HH:mm:ss form, the same shape as the
        // server's history rows.
        assertTrue(local.playedAt.matches(Regex("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d")))
        assertTrue("add_history" in calls)
    }

    @Test
    fun aNewViewModelLeavesThePlayingQueueAndAFailedSongPlaysNothingOfTheOneBefore() {
        SettingsManager(app).keepCache = false
        MusicPlayer.init(app)
        val vm = PlayerViewModel(app)
        vm.playSong(Song(rid = 7, name = "S"))
        waitFor { !vm.isLoading.value }
        // The activity made anew in the same process: its view model does not restart the song.
        synchronized(calls) { calls.clear() }
        val again = PlayerViewModel(app)
        waitFor { !again.isLoading.value }
        // The new view model must not ask for song URLs again; MusicPlayer still holds song 7,
        // since the playing state lives outside the view model.
        assertTrue(calls.toString(), "get_song_with_source" !in calls)
        assertEquals(7L, MusicPlayer.currentSong?.rid)

        // The song URL request for id 8 gets a 500.
        again.playSong(Song(rid = 8, name = "T"))
        waitFor { !again.isLoading.value }
        // After the failure, the message is expected to start with the load-failure prefix, the
        // old qualities to be cleared, and the player to be idle instead of still playing song 7.
        assertTrue(again.errorMessage.value!!.startsWith("加载失败"))
        assertTrue(again.availableQualities.value.isEmpty())
        assertEquals(Player.STATE_IDLE, MusicPlayer.exoPlayer!!.playbackState)
    }

    @Test
    fun loadHistoryMergesLocalAndRemoteNewestFirstOneRowPerSong() {
        CacheManager.init(app)
        LocalHistoryStore.clear()
        // One local play of rid 1. The remote history also has item 1, dated 2000, so the merge is
        // expected to keep the newer local row, local_1, and drop that remote row. Row 10 for item
        // 2 then follows.
        LocalHistoryStore.add(Song(rid = 1, name = "L"), 1)
        // This view model takes no application; its requests go through the ApiClient initialised
        // in setUp.
        val vm = LibraryViewModel()
        vm.loadHistory()
        waitFor { vm.history.value.isNotEmpty() }
        assertEquals(listOf("local_1", "10"), vm.history.value.map { it.id })

        // Removing the local row is expected to delete it from LocalHistoryStore as well, not only
        // from the list shown.
        vm.removeHistoryItem(vm.history.value.first())
        assertEquals(listOf("10"), vm.history.value.map { it.id })
        assertTrue(LocalHistoryStore.history.isEmpty())
    }
}
