/*
 * Builds the app's single Retrofit MusicApi over an OkHttp client whose cookies live in
 * PersistentCookieJar, and builds share-page links. init must run before api is used. Each call
 * replaces both the client and the jar, so clearCookies acts on the jar from the latest init.
 */
package music.hjfggzs.top.data.api

import android.content.Context
import kotlinx.serialization.json.Json
import music.hjfggzs.top.data.local.PersistentCookieJar
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/**
 * 网络客户端：Retrofit + OkHttp，会话 Cookie 由 PersistentCookieJar 持久化。
 * init 可重复调用，每次都按新的 context 重建。
 */
object ApiClient {

    const val BASE_URL = "http://music.example/api.php/"

    /**
     * Unknown keys are ignored and non-strict JSON is accepted; defaults are sent too, so request
     * bodies always carry their type and source.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        encodeDefaults = true
    }

    private var cookieJar: PersistentCookieJar? = null

    /** Null until init has run. */
    var api: MusicApi? = null
        private set

    fun init(context: Context) {
        // The jar always gets the application context, whatever context is passed in.
        val jar = PersistentCookieJar(context.applicationContext)
        val client = OkHttpClient.Builder()
            .cookieJar(jar)
            .build()
        api = Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(client)
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()
            .create(MusicApi::class.java)
        cookieJar = jar
    }

    /**
     * Before init there is no jar, and nothing happens.
     */
    fun clearCookies() {
        cookieJar?.clear()
    }

    /** 歌曲分享页链接，例如 http://music.example/share.php?id=1&name=...&source=... */
    fun songShareUrl(id: String, name: String, artist: String, pic: String, source: String): String {
        // addQueryParameter percent-encodes each value, so a name that holds spaces, & or Chinese
        // text stays a single parameter.
        return "http://music.example/share.php".toHttpUrl().newBuilder()
            .addQueryParameter("id", id)
            .addQueryParameter("name", name)
            .addQueryParameter("artist", artist)
            .addQueryParameter("pic", pic)
            .addQueryParameter("source", source)
            .build()
            .toString()
    }
}
