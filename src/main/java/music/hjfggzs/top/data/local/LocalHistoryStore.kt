/*
 * Keeps the device's own play history as a newest-first list, held in memory and mirrored to
 * SharedPreferences as JSON. init loads the list once. add, remove and clear each build a new list
 * and pass it to save, which replaces the memory copy and writes it back.
 */
package music.hjfggzs.top.data.local

import android.content.Context
import android.content.SharedPreferences
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import music.hjfggzs.top.data.model.HistoryItem
import music.hjfggzs.top.data.model.Song

/**
 * 本机播放历史（最新在前），以 JSON 列表存于 SharedPreferences，供 LibraryViewModel 与服务器历史合并。
 * Before init the list is kept in memory only.
 */
object LocalHistoryStore {

    private val json = Json { ignoreUnknownKeys = true }
    private var prefs: SharedPreferences? = null
    private var items: List<HistoryItem> = emptyList()

    fun init(context: Context) {
        val p = context.getSharedPreferences("feiniao_local_history", Context.MODE_PRIVATE)
        prefs = p
        items = try {
            // A missing key reads as an empty list, and unreadable JSON also yields an empty list.
            // Either way the loaded list replaces whatever was in memory.
            json.decodeFromString(ListSerializer(HistoryItem.serializer()), p.getString("history", null) ?: "[]")
        } catch (_: Exception) { emptyList() }
    }

    val history: List<HistoryItem>
        get() = items

    /**
     * The song moves to the top: an earlier record of the same songId is replaced. playedAt has
     * the server's "yyyy-MM-dd HH:mm:ss" form, so the merged list sorts by it as text.
     */
    fun add(song: Song, songId: Long) {
        // Locale.US keeps the digits ASCII, and the time is taken in the device's default time
        // zone.
        val playedAt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
        val item = HistoryItem(id = "local_$songId", type = "song", itemId = songId, data = song, playedAt = playedAt)
        // Example: [song 7, song 9] plus song 9 gives [new song 9, song 7].
        save(listOf(item) + items.filterNot { it.itemId == songId })
    }

    /** Removes this song's local record, whether the row shown came from here or the server. */
    fun remove(item: HistoryItem) {
        save(items.filterNot { it.itemId == item.itemId })
    }

    fun clear() {
        save(emptyList())
    }

    private fun save(list: List<HistoryItem>) {
        items = list
        prefs?.edit()?.putString("history", json.encodeToString(ListSerializer(HistoryItem.serializer()), list))?.apply()
    }
}
