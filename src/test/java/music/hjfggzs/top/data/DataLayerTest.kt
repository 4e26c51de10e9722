/*
 * Tests ApiClient, cookie persistence, repository request bodies, the flexible id serializer and
 * CacheManager against a MockWebServer used as the JVM's HTTP proxy. The dispatcher records every
 * request and answers by its api= parameter. Assertions read back the latest request for an api
 * through last and body. setUp sets the proxy properties and initialises ApiClient for the test
 * Application, and tearDown clears the properties and shuts the server down.
 */
package music.hjfggzs.top.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import music.hjfggzs.top.data.api.ApiClient
import music.hjfggzs.top.data.local.CacheManager
import music.hjfggzs.top.data.local.PersistentCookieJar
import music.hjfggzs.top.data.model.Song
import music.hjfggzs.top.data.model.SongIdRegistry
import music.hjfggzs.top.data.model.SongQuality
import music.hjfggzs.top.data.model.songIdForApi
import music.hjfggzs.top.data.repository.MusicRepository
import music.hjfggzs.top.data.repository.PlaylistRepository
import music.hjfggzs.top.data.repository.UserRepository
import okhttp3.Cookie
import okhttp3.HttpUrl.Companion.toHttpUrl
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
import java.util.concurrent.atomic.AtomicInteger

/** The app's server is a MockWebServer reached as the JVM's HTTP proxy; requests are keyed by their api= name. */
@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val server = MockWebServer()
    private val requests = mutableListOf<RecordedRequest>()

    /**
     * A request without api=, such as a file download, maps to "" and is answered with the raw
     * AUDIO body.
     */
    private fun apiOf(r: RecordedRequest) = Regex("api=(\\w+)").find(r.requestLine)?.groupValues?.get(1) ?: ""
    /**
     * last throws NoSuchElementException when no such request was made, so a missing call fails
     * the test.
     */
    private fun last(api: String) = requests.last { apiOf(it) == api }
    /**
     * readUtf8 consumes the recorded body buffer, so each request's body can be read only once.
     */
    private fun body(api: String) = Json.parseToJsonElement(last(api).body.readUtf8()).jsonObject

    @Before
    fun setUp() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // Dispatch runs on MockWebServer's threads, hence the lock around the shared list.
                synchronized(requests) { requests += request }
                return when (apiOf(request)) {
                    "login" -> MockResponse()
                        .addHeader("Set-Cookie", "feiniao_session=abc; Path=/")
                        .addHeader("Set-Cookie", "tracker=x; Path=/")
                        .setBody("""{"code":200,"user":{"id":1,"username":"u","extra":true}}""")
                    "" -> MockResponse().setBody("AUDIO")
                    else -> MockResponse().setBody("""{"code":200}""")
                }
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
    }

    @Test
    fun loginSessionCookieSurvivesRestartAloneAndLogoutClearsIt() = runBlocking {
        val repo = UserRepository()
        // The numeric JSON id comes back as the string "1", and the unknown extra field does not
        // break parsing.
        assertEquals("1", repo.login("u", "p").user?.id)
        ApiClient.init(app) // a new start: the cookie jar is rebuilt from its stored cookies
        repo.getUser()
        // After the restart only the session cookie is sent. The tracker cookie from the same
        // response is gone.
        assertEquals("feiniao_session=abc", last("user").getHeader("Cookie"))
        repo.logout()
        // The logout request still carries the cookie. The user request after it carries none.
        assertEquals("feiniao_session=abc", last("logout").getHeader("Cookie"))
        repo.getUser()
        assertNull(last("user").getHeader("Cookie"))
    }

    @Test
    fun cookieJarKeepsOneSessionPerHostAcrossRestartsAndConcurrentCalls() {
        val url = "http://www.music.example/".toHttpUrl()
        // Builds one session cookie scoped to the parent domain. attrs lets a case append
        // attributes such as Max-Age.
        fun session(value: String, attrs: String = "") = listOf(Cookie.parse(url, "feiniao_session=$value; Domain=music.example$attrs")!!)
        PersistentCookieJar(app).saveFromResponse(url, session("old"))
        // A second jar over the same Application storage starts from the cookie the first jar
        // saved.
        val restarted = PersistentCookieJar(app) // a new start, then the server sends the cookie anew
        restarted.saveFromResponse(url, session("new"))
        // The new value replaces the stored one rather than sitting beside it.
        assertEquals(listOf("new"), restarted.loadForRequest(url).map { it.value })
        // A logout that sends the cookie expired removes it.
        restarted.saveFromResponse(url, session("", "; Max-Age=0"))
        assertTrue(restarted.loadForRequest(url).isEmpty())

        // Eight threads each save and load 300 times. Any exception from the jar is counted, and
        // afterwards exactly one session cookie must remain.
        val failures = AtomicInteger()
        (1..8).map { t ->
            Thread {
                repeat(300) { i ->
                    try {
                        restarted.saveFromResponse(url, session("$t-$i"))
                        restarted.loadForRequest(url)
                    } catch (e: Exception) { failures.incrementAndGet() }
                }
            }.apply { start() }
        }.forEach { it.join() }
        assertEquals(0, failures.get())
        assertEquals(1, restarted.loadForRequest(url).size)
    }

    @Test
    fun repositoriesShapeTheirBodies() = runBlocking {
        PlaylistRepository().addToPlaylist("5", Song(rid = 7, id = 42, pic = "p", source = ""))
        val added = body("add_to_playlist")
        val song = added["song"]!!.jsonObject
        assertEquals("5", added["playlist_id"]!!.jsonPrimitive.content)
        // The playlist body sends the rid (7), not the id (42), as the song id, and an empty
        // source is sent as 酷我音乐.
        assertEquals(7L, song["id"]!!.jsonPrimitive.content.toLong())
        assertEquals("p", song["cover"]!!.jsonPrimitive.content)
        assertEquals("酷我音乐", song["source"]!!.jsonPrimitive.content)

        // item_id goes out as a string. The data type is "song" even for a song typed "mv", and
        // the empty source is filled the same way.
        UserRepository().toggleFavorite(7, Song(rid = 7, type = "mv", source = ""))
        val fav = body("toggle_favorite")
        assertEquals("7", fav["item_id"]!!.jsonPrimitive.content)
        assertEquals("song", fav["data"]!!.jsonObject["type"]!!.jsonPrimitive.content)
        assertEquals("酷我音乐", fav["data"]!!.jsonObject["source"]!!.jsonPrimitive.content)

        UserRepository().deleteHistory("h1", 7)
        val del = body("delete_history")
        // The history id is repeated under both id and history_id, and the item id is sent as a
        // string.
        assertEquals(listOf("h1", "h1", "7"), listOf("id", "history_id", "item_id").map { del[it]!!.jsonPrimitive.content })

        // the share fallback of MainApp
        MusicRepository().reportFeatureCallback("share_copy", "textServiceType", "textService", 42, 0)
        // The feature callback carries its values in the query string, so the feature name and id
        // 42 are checked in the request line.
        assertTrue(last("feature_callback").requestLine.contains("feature=share_copy"))
        assertTrue(last("feature_callback").requestLine.contains("id=42"))
    }

    @Test
    fun flexibleLongSerializerReadsNumbersNumericStringsAndRawIds() {
        val json = Json { ignoreUnknownKeys = true }
        // rid arrives as a JSON number and id as a numeric string; both decode to Long.
        val numeric = json.decodeFromString(Song.serializer(), """{"rid":12,"id":"34"}""")
        assertEquals(12L to 34L, numeric.rid to numeric.id)
        val raw = json.decodeFromString(Song.serializer(), """{"id":"MUSIC_abc"}""")
        // A non-numeric id becomes a positive Long through SongIdRegistry.stableLong, and
        // songIdForApi returns the raw string for requests.
        assertEquals(SongIdRegistry.stableLong("MUSIC_abc"), raw.id)
        assertTrue(raw.id > 0)
        assertEquals("MUSIC_abc", raw.songIdForApi())
    }

    @Test
    fun cacheManagerRoundTripsOnlyWhileKeepCacheIsOn() {
        val settings = SettingsManager(app)
        settings.keepCache = true
        // Every CacheManager.init here follows a keepCache change, so the setting in force is the
        // one init sees.
        CacheManager.init(app)
        CacheManager.saveLyrics(1, "[00:01.00]x")
        CacheManager.saveSongDetails(1, listOf(SongQuality(url = "u", type = "mp3")))
        assertEquals("[00:01.00]x", CacheManager.loadLyrics(1))
        assertEquals("u", CacheManager.loadSongDetails(1)!!.single().url)
        val song = Song(rid = 1, name = "Title", artist = "Singer")
        // The download goes through the proxy without api=, so it is answered with AUDIO, which
        // the file read below must contain.
        val file = CacheManager.downloadAudioFileSync(1, "mp3", "http://music.example/a.mp3", song)!!
        CacheManager.saveAudioMetadata(1, song)
        assertEquals("AUDIO", CacheManager.getAudioFile(1, "mp3")!!.readText())
        assertEquals(file, CacheManager.getAudioFile(1, "mp3"))
        val cached = CacheManager.getCachedAudioFiles().single()
        // The listed entry combines the file's id and quality with the title from the metadata
        // saved beside it.
        assertEquals(Triple(1L, "mp3", "Title"), Triple(cached.songId, cached.quality, cached.song?.name))

        settings.keepCache = false
        // With keepCache off after re-init, earlier entries are unreadable, new saves are not
        // kept, and no audio is listed.
        CacheManager.init(app)
        CacheManager.saveLyrics(2, "y")
        assertNull(CacheManager.loadLyrics(1))
        assertNull(CacheManager.loadLyrics(2))
        assertNull(CacheManager.getAudioFile(1, "mp3"))
        assertTrue(CacheManager.getCachedAudioFiles().isEmpty())
    }
}
