/*
 * Keeps a file-based cache for the app: list and detail responses, lyrics and user lists are
 * stored as JSON or text under the app cache directory, and downloaded audio is stored under the
 * files directory. init must run first; until then cacheEnabled is false, so loads return null and
 * saves do nothing, and the same happens while the keepCache setting is off. Load methods return
 * null alike for a missing, unreadable or undecodable file, and save methods drop write errors.
 * Audio file names are rebuilt from song metadata saved beside them, so that metadata is what lets
 * files be found, listed and removed later. Each download trims the audio directory to a 500 MB
 * cap, oldest first.
 */
package music.hjfggzs.top.data.local

import android.content.Context
import android.util.Log
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import music.hjfggzs.top.data.SettingsManager
import music.hjfggzs.top.data.model.FavoriteItem
import music.hjfggzs.top.data.model.HistoryItem
import music.hjfggzs.top.data.model.MVItem
import music.hjfggzs.top.data.model.MyPlaylist
import music.hjfggzs.top.data.model.Playlist
import music.hjfggzs.top.data.model.PlaylistDetailInfo
import music.hjfggzs.top.data.model.Song
import music.hjfggzs.top.data.model.SongQuality
import okhttp3.OkHttpClient
import okhttp3.Request

object CacheManager {

    /**
     * ignoreUnknownKeys lets a cached file with fields the current models lack still decode
     * instead of failing to null; isLenient also accepts JSON that is not strictly formed.
     */
    private val json = Json { 
        ignoreUnknownKeys = true
        isLenient = true
    }
    /**
     * Built on first use, so a session with no download creates no client; both download methods
     * share this one client.
     */
    private val httpClient by lazy { OkHttpClient.Builder().build() }
    
    /**
     * Set only by init, and reading them earlier throws. cacheDir sits under Context.cacheDir,
     * which Android may clear when storage runs low; audioDir sits under filesDir, which it does
     * not.
     */
    private lateinit var cacheDir: File
    private lateinit var audioDir: File
    private lateinit var settingsManager: SettingsManager

    /**
     * keepCache is read once here. When it is on, both directories are created. When it is off,
     * both are deleted outright, which also removes favorites, history and my playlists, since
     * they live in cacheDir.
     */
    fun init(context: Context) {
        settingsManager = SettingsManager(context)
        LocalHistoryStore.init(context)
        cacheDir = File(context.cacheDir, "app_cache")
        audioDir = File(context.filesDir, "audio_cache")
        
        if (settingsManager.keepCache) {
            if (!cacheDir.exists()) cacheDir.mkdirs()
            if (!audioDir.exists()) audioDir.mkdirs()
        } else {
            clearAll()
            clearAudioCache()
        }
    }
    
    private fun cacheEnabled(): Boolean {
        // The isInitialized check makes every guarded method a no-op before init, rather than
        // throwing on the lateinit field.
        return ::settingsManager.isInitialized && settingsManager.keepCache
    }
    
    /**
     * Recreates the directory if a clear removed it, and returns false when creation failed so the
     * caller skips the write. Load methods only need cacheEnabled, since a missing file already
     * yields null.
     */
    private fun ensureCacheDir(): Boolean {
        if (!cacheEnabled()) return false
        if (!cacheDir.exists()) cacheDir.mkdirs()
        return cacheDir.exists()
    }
    
    private fun ensureAudioDir(): Boolean {
        if (!cacheEnabled()) return false
        if (!audioDir.exists()) audioDir.mkdirs()
        return audioDir.exists()
    }

    // ==================== 推荐歌曲（单独 key） ====================

    fun saveRecommendSongs(songs: List<Song>) {
        if (!ensureCacheDir()) return
        try {
            // Overwrites the whole file each time; only the latest list is kept.
            File(cacheDir, "recommend_songs.json").writeText(json.encodeToString(songs))
        } catch (e: Exception) { }
    }

    fun loadRecommendSongs(): List<Song>? {
        if (!cacheEnabled()) return null
        return try {
            val file = File(cacheDir, "recommend_songs.json")
            // Null here covers a missing file, a read error and JSON that no longer fits the
            // model, so callers cannot tell these cases apart.
            if (file.exists()) json.decodeFromString<List<Song>>(file.readText()) else null
        } catch (e: Exception) { null }
    }

    // ==================== 歌单列表（单独 key） ====================

    fun savePlaylists(playlists: List<Playlist>) {
        if (!ensureCacheDir()) return
        try {
            File(cacheDir, "playlists.json").writeText(json.encodeToString(playlists))
        } catch (e: Exception) { }
    }

    fun loadPlaylists(): List<Playlist>? {
        if (!cacheEnabled()) return null
        return try {
            val file = File(cacheDir, "playlists.json")
            if (file.exists()) json.decodeFromString<List<Playlist>>(file.readText()) else null
        } catch (e: Exception) { null }
    }

    // ==================== MV 列表（单独 key） ====================

    fun saveMVs(mvs: List<MVItem>) {
        if (!ensureCacheDir()) return
        try {
            File(cacheDir, "mvs.json").writeText(json.encodeToString(mvs))
        } catch (e: Exception) { }
    }

    fun loadMVs(): List<MVItem>? {
        if (!cacheEnabled()) return null
        return try {
            val file = File(cacheDir, "mvs.json")
            if (file.exists()) json.decodeFromString<List<MVItem>>(file.readText()) else null
        } catch (e: Exception) { null }
    }

    // ==================== 歌曲详情（单独 key，按 songId） ====================

    fun saveSongDetails(songId: Long, qualities: List<SongQuality>) {
        if (!ensureCacheDir()) return
        try {
            // One file per song, e.g. songId 42 is stored as song_detail_42.json.
            File(cacheDir, "song_detail_$songId.json").writeText(json.encodeToString(qualities))
        } catch (e: Exception) { }
    }

    fun loadSongDetails(songId: Long): List<SongQuality>? {
        if (!cacheEnabled()) return null
        return try {
            val file = File(cacheDir, "song_detail_$songId.json")
            if (file.exists()) json.decodeFromString<List<SongQuality>>(file.readText()) else null
        } catch (e: Exception) { null }
    }

    // ==================== 歌词（单独 key，按 songId） ====================

    fun saveLyrics(songId: Long, lyrics: String) {
        if (!ensureCacheDir()) return
        try {
            // Stored as raw text. The lyrics_ prefix is what getCacheStats and clearLyricsCache
            // use to tell lyrics from other data, so the name must keep it.
            File(cacheDir, "lyrics_$songId.txt").writeText(lyrics)
        } catch (e: Exception) { }
    }

    fun loadLyrics(songId: Long): String? {
        if (!cacheEnabled()) return null
        return try {
            val file = File(cacheDir, "lyrics_$songId.txt")
            if (file.exists()) file.readText() else null
        } catch (e: Exception) { null }
    }

    // ==================== 歌单详情（单独 key，按 pid） ====================

    @Serializable
    data class PlaylistDetailCache(
        val info: PlaylistDetailInfo,
        val songs: List<Song>,
        // The last page that songs holds, so paging goes on after it.
        val page: Int = 1
    )

    /**
     * Replaces any earlier entry for pid as a whole; songs are not merged with what the file held
     * before.
     */
    fun savePlaylistDetail(pid: String, info: PlaylistDetailInfo, songs: List<Song>, page: Int = 1) {
        if (!ensureCacheDir()) return
        try {
            File(cacheDir, "playlist_detail_$pid.json").writeText(
                json.encodeToString(PlaylistDetailCache(info, songs, page))
            )
        } catch (e: Exception) { }
    }

    fun loadPlaylistDetail(pid: String): Triple<PlaylistDetailInfo, List<Song>, Int>? {
        if (!cacheEnabled()) return null
        return try {
            val file = File(cacheDir, "playlist_detail_$pid.json")
            if (file.exists()) {
                val cache = json.decodeFromString<PlaylistDetailCache>(file.readText())
                // Unpacks the record into a Triple of info, songs and page; page takes its default
                // of 1 for a file written without it.
                Triple(cache.info, cache.songs, cache.page)
            } else null
        } catch (e: Exception) { null }
    }

    // ==================== 搜索结果（单独 key，按搜索词） ====================

    @Serializable
    data class SearchCache(
        val query: String,
        val songs: List<Song>,
        val mvs: List<MVItem>,
        val timestamp: Long = System.currentTimeMillis()
    )

    /**
     * timestamp is filled with the save time by its default. loadSearchResults does not check it,
     * so results never expire on their own.
     */
    fun saveSearchResults(query: String, songs: List<Song>, mvs: List<MVItem>) {
        if (!ensureCacheDir()) return
        try {
            val cache = SearchCache(query = query, songs = songs, mvs = mvs)
            // The file name comes from the query, e.g. "hello world!" becomes
            // search_hello_world_.json.
            val key = "search_${toFileSafeName(query)}.json"
            File(cacheDir, key).writeText(json.encodeToString(cache))
        } catch (e: Exception) { }
    }

    fun loadSearchResults(query: String): SearchCache? {
        if (!cacheEnabled()) return null
        return try {
            val key = "search_${toFileSafeName(query)}.json"
            val file = File(cacheDir, key)
            // Another query may share the file name (see toFileSafeName); its results are not these.
            if (file.exists()) json.decodeFromString<SearchCache>(file.readText()).takeIf { it.query == query } else null
        } catch (e: Exception) { null }
    }

    /**
     * Keeps the first 40 characters and turns each one outside the word class and the CJK range
     * into "_", so "a b" and "a-b" both give "a_b". Replacement keeps the length, so safe is empty
     * only for an empty name, and only then does the hash stand in.
     */
    private fun toFileSafeName(name: String): String {
        val safe = name.take(40).replace(Regex("[^\\w\\u4e00-\\u9fff]"), "_")
        return if (safe.isEmpty()) name.hashCode().toString() else safe
    }

    // ==================== 缓存统计 ====================

    fun getCacheStats(): CacheStats {
        return try {
            // Only .audio files count, so the song metadata JSON kept beside them is left out of
            // the audio figures. A missing directory lists as null and counts as zero.
            val audioFiles = audioDir.listFiles()?.filter { it.extension == "audio" } ?: emptyList()
            val audioSize = audioFiles.sumOf { it.length() }
            val audioCount = audioFiles.size

            val lyricsFiles = cacheDir.listFiles()?.filter { it.name.startsWith("lyrics_") } ?: emptyList()
            val lyricsSize = lyricsFiles.sumOf { it.length() }
            val lyricsCount = lyricsFiles.size

            // Everything else in cacheDir counts as data, including favorites.json, history.json
            // and my_playlists.json, which clearDataCache keeps; so dataSize may stay above zero
            // after that clear.
            val dataFiles = cacheDir.listFiles()?.filter { !it.name.startsWith("lyrics_") } ?: emptyList()
            val dataSize = dataFiles.sumOf { it.length() }
            val dataCount = dataFiles.size

            CacheStats(
                audioSize = audioSize, audioCount = audioCount,
                lyricsSize = lyricsSize, lyricsCount = lyricsCount,
                dataSize = dataSize, dataCount = dataCount,
                totalSize = audioSize + lyricsSize + dataSize
            )
        } catch (e: Exception) {
            CacheStats(0, 0, 0, 0, 0, 0, 0)
        }
    }

    data class CacheStats(
        val audioSize: Long, val audioCount: Int,
        val lyricsSize: Long, val lyricsCount: Int,
        val dataSize: Long, val dataCount: Int,
        val totalSize: Long
    )

    // ==================== 清理 ====================

    /** 清除文件缓存目录 */
    fun clearAll() {
        /**
         * Deletes the directory itself along with the user lists in it; the next save recreates it
         * through ensureCacheDir.
         */
        try { if (cacheDir.exists()) cacheDir.deleteRecursively() } catch (_: Exception) { }
    }

    /** 清除歌词缓存 */
    fun clearLyricsCache() {
        try {
            // A failed delete is ignored; only a thrown exception is logged as an error.
            cacheDir.listFiles()?.filter { it.name.startsWith("lyrics_") }?.forEach { it.delete() }
            LogManager.logSync("CacheManager", "clearLyricsCache done")
        } catch (e: Exception) { LogManager.logSync("CacheManager", "clearLyricsCache error: ${e.message}", "E") }
    }

    /** 清除数据缓存（歌单、详情、搜索结果等） */
    fun clearDataCache() {
        try {
            // favorites.json, history.json and my_playlists.json also live in cacheDir; they are the
            // user's own lists, not cached data, so they stay.
            cacheDir.listFiles()?.filter { !it.name.startsWith("lyrics_") && it.name !in userDataFiles }?.forEach { it.delete() }
            LogManager.logSync("CacheManager", "clearDataCache done")
        } catch (e: Exception) { LogManager.logSync("CacheManager", "clearDataCache error: ${e.message}", "E") }
    }

    /**
     * These names must match the files written by saveFavorites, saveHistory and saveMyPlaylists,
     * or clearDataCache would delete those lists.
     */
    private val userDataFiles = setOf("favorites.json", "history.json", "my_playlists.json")

    /** 清除推荐歌曲缓存 */
    fun clearRecommendSongs() {
        // Not gated by cacheEnabled. Deleting a missing file just returns false, and before init
        // the lateinit access is caught.
        try { File(cacheDir, "recommend_songs.json").delete() } catch (_: Exception) { }
    }

    /** 清除歌单列表缓存 */
    fun clearPlaylists() {
        try { File(cacheDir, "playlists.json").delete() } catch (_: Exception) { }
    }

    /** 清除 MV 缓存 */
    fun clearMVs() {
        try { File(cacheDir, "mvs.json").delete() } catch (_: Exception) { }
    }

    // ==================== 音频缓存 ====================

    data class AudioCacheInfo(val songId: Long, val quality: String, val size: Long, val lastModified: Long, val song: Song? = null)

    /**
     * Builds the name from the given song, else from the metadata saved for songId, else from
     * placeholders. With artist "A", title "B" and quality "hq", the default naming gives "A -
     * B_hq.audio", naming 1 gives "B - A_hq.audio" and naming 2 gives "B_hq.audio". With no song
     * data, songId 42 gives "未知歌手 - 42_hq.audio". The name depends on downloadNaming and on the
     * metadata at call time, so changing either leaves older files unreachable by getAudioFile.
     */
    private fun buildAudioFileName(songId: Long, quality: String, song: Song? = null): String {
        val naming = settingsManager.downloadNaming
        val songData = song ?: loadAudioMetadata(songId)
        val artist = songData?.artist?.takeIf { it.isNotEmpty() } ?: "未知歌手"
        val title = songData?.name?.takeIf { it.isNotEmpty() } ?: songId.toString()
        /**
         * Strips characters that common file systems forbid in names, such as "/" and ":". Nothing
         * takes their place, so "AC/DC" becomes "ACDC".
         */
        val safeArtist = artist.replace(Regex("[/\\\\:*?\"<>|]"), "")
        val safeTitle = title.replace(Regex("[/\\\\:*?\"<>|]"), "")
        val fileBase = when (naming) {
            1 -> "$safeTitle - $safeArtist"
            2 -> safeTitle
            else -> "$safeArtist - $safeTitle"
        }
        return "${fileBase}_$quality.audio"
    }

    /**
     * Passes no song, so the name comes from saved metadata. Without that metadata, the
     * placeholder name is looked up and a file saved under the song's real name is not found.
     */
    fun getAudioFile(songId: Long, quality: String): File? {
        if (!cacheEnabled()) return null
        val fileName = buildAudioFileName(songId, quality)
        val file = File(audioDir, fileName)
        return if (file.exists()) file else null
    }

    /**
     * Unlike the download methods, this does not trim after writing, so it can push the directory
     * past the cap until the next download.
     */
    fun saveAudioFile(songId: Long, quality: String, data: ByteArray) {
        if (!ensureAudioDir()) return
        try {
            val fileName = buildAudioFileName(songId, quality)
            val file = File(audioDir, fileName)
            file.writeBytes(data)
            val msg = "saveAudioFile saved: ${file.absolutePath} (${data.size} bytes)"
            Log.d("CacheManager", msg)
            LogManager.logSync("CacheManager", msg)
        } catch (e: Exception) {
            val errMsg = "saveAudioFile error: ${e.message}"
            Log.e("CacheManager", errMsg)
            LogManager.logSync("CacheManager", errMsg, "E")
        }
    }

    /**
     * Fetches url on the IO dispatcher, buffers the whole body in memory and writes it under the
     * name built from song or from saved metadata. Each outcome (disabled cache, HTTP error, empty
     * body or exception) ends in a call to onComplete on the main dispatcher with the file or
     * null. For getCachedAudioFiles to list the file later, saveAudioMetadata must hold the same
     * song for songId, since listing rebuilds names only from saved metadata.
     */
    suspend fun downloadAudioFile(
        songId: Long,
        quality: String,
        url: String,
        song: Song? = null,
        onComplete: (File?) -> Unit = {}
    ) {
        withContext(Dispatchers.IO) {
            if (!ensureAudioDir()) {
                withContext(Dispatchers.Main) { onComplete(null) }
                return@withContext
            }
            try {
                val startMsg = "downloadAudioFile: songId=$songId, quality=$quality, url=$url"
                Log.d("CacheManager", startMsg)
                LogManager.logSync("CacheManager", startMsg)
                val request = Request.Builder().url(url).build()
                // execute blocks this IO thread until the response arrives; bytes() then reads the
                // whole body into memory.
                val response = httpClient.newCall(request).execute()
                if (response.isSuccessful) {
                    val data = response.body?.bytes()
                    if (data != null && data.isNotEmpty()) {
                        val fileName = buildAudioFileName(songId, quality, song)
                        val file = File(audioDir, fileName)
                        file.writeBytes(data)
                        val successMsg = "downloadAudioFile saved: ${file.absolutePath} (${data.size} bytes)"
                        Log.d("CacheManager", successMsg)
                        LogManager.logSync("CacheManager", successMsg)
                        // Runs after the write. The new file has the newest lastModified, so it is
                        // the last one the trim would delete.
                        trimAudioCache()
                        withContext(Dispatchers.Main) { onComplete(file) }
                    } else {
                        val errMsg = "downloadAudioFile: empty body"
                        Log.e("CacheManager", errMsg)
                        LogManager.logSync("CacheManager", errMsg, "E")
                        withContext(Dispatchers.Main) { onComplete(null) }
                    }
                } else {
                    val errMsg = "downloadAudioFile HTTP ${response.code}"
                    Log.e("CacheManager", errMsg)
                    LogManager.logSync("CacheManager", errMsg, "E")
                    withContext(Dispatchers.Main) { onComplete(null) }
                }
                response.close()
            } catch (e: Exception) {
                e.printStackTrace()
                withContext(Dispatchers.Main) { onComplete(null) }
            }
        }
    }

    /**
     * Blocking counterpart of downloadAudioFile that returns the file or null instead of using a
     * callback. It does network I/O on the calling thread, so it must not be called from the
     * Android main thread.
     */
    fun downloadAudioFileSync(songId: Long, quality: String, url: String, song: Song? = null): File? {
        if (!ensureAudioDir()) return null
        return try {
            val startMsg = "downloadAudioFileSync: songId=$songId, quality=$quality, url=$url"
            Log.d("CacheManager", startMsg)
            LogManager.logSync("CacheManager", startMsg)
            val request = Request.Builder().url(url).build()
            val response = httpClient.newCall(request).execute()
            if (response.isSuccessful) {
                val data = response.body?.bytes()
                // The body is read in full before closing, so the response is released before the
                // disk write.
                response.close()
                if (data != null && data.isNotEmpty()) {
                    val fileName = buildAudioFileName(songId, quality, song)
                    val file = File(audioDir, fileName)
                    file.writeBytes(data)
                    val successMsg = "downloadAudioFileSync saved: ${file.absolutePath} (${data.size} bytes)"
                    Log.d("CacheManager", successMsg)
                    LogManager.logSync("CacheManager", successMsg)
                    trimAudioCache()
                    file
                } else {
                    val errMsg = "downloadAudioFileSync: empty body"
                    Log.e("CacheManager", errMsg)
                    LogManager.logSync("CacheManager", errMsg, "E")
                    null
                }
            } else {
                val errMsg = "downloadAudioFileSync HTTP ${response.code}"
                Log.e("CacheManager", errMsg)
                LogManager.logSync("CacheManager", errMsg, "E")
                response.close()
                null
            }
        } catch (e: Exception) { e.printStackTrace(); null }
    }

    fun clearAudioCache() {
        // Also deletes the metadata JSON files, so names of audio downloaded later come only from
        // the song passed in or from placeholders.
        try { if (audioDir.exists()) audioDir.deleteRecursively() } catch (_: Exception) { }
    }

    /**
     * 500 MiB, that is 524,288,000 bytes.
     */
    private const val MAX_AUDIO_CACHE_SIZE = 500L * 1024 * 1024

    /**
     * Deletes the oldest audio files by lastModified until their total is at or under the cap.
     * The file just written is the newest, so it goes last.
     */
    private fun trimAudioCache() {
        try {
            // Only ".audio" files count toward the cap and are deleted; "<songId>_metadata.json"
            // files stay, as the audio names are built from them.
            val files = audioDir.listFiles()?.filter { it.extension == "audio" }?.sortedBy { it.lastModified() }?.toMutableList() ?: return
            var totalSize = files.sumOf { it.length() }
            // E.g. files of 200, 200 and 150 MB total 550 MB: the oldest 200 MB file goes, leaving
            // 350 MB, and the loop stops.
            while (totalSize > MAX_AUDIO_CACHE_SIZE && files.isNotEmpty()) {
                val oldest = files.removeAt(0)
                totalSize -= oldest.length()
                oldest.delete()
            }
        } catch (_: Exception) { }
    }

    /**
     * Sums every file in audioDir, metadata JSON included, so it can differ from the audio size in
     * getCacheStats, which counts only .audio files. A null listing gives 0 and logs -1 as the
     * file count.
     */
    fun getAudioCacheSize(): Long {
        if (!cacheEnabled()) return 0
        return try {
            val files = audioDir.listFiles()
            val size = files?.sumOf { it.length() } ?: 0L
            Log.d("CacheManager", "getAudioCacheSize: audioDir=${audioDir.absolutePath}, exists=${audioDir.exists()}, files=${files?.size ?: -1}, size=$size")
            LogManager.logSync("CacheManager", "getAudioCacheSize: audioDir=${audioDir.absolutePath}, exists=${audioDir.exists()}, files=${files?.size ?: -1}, size=$size")
            size
        } catch (e: Exception) {
            Log.e("CacheManager", "getAudioCacheSize error: ${e.message}")
            LogManager.logSync("CacheManager", "getAudioCacheSize error: ${e.message}", "E")
            0
        }
    }

    /**
     * Lists only .audio files whose name traces back to a saved metadata file and leaves out the
     * rest. Each candidate id rebuilds a name by reading its metadata file, so the cost grows with
     * audio files times metadata files.
     */
    fun getCachedAudioFiles(): List<AudioCacheInfo> {
        if (!cacheEnabled()) return emptyList()
        return try {
            val files = audioDir.listFiles()?.filter { it.extension == "audio" }
            Log.d("CacheManager", "audioDir=${audioDir.absolutePath}, exists=${audioDir.exists()}, audioFiles=${files?.size ?: -1}")
            LogManager.logSync("CacheManager", "audioDir=${audioDir.absolutePath}, exists=${audioDir.exists()}, audioFiles=${files?.size ?: -1}")
            // Names carry artist and title, not the id (see buildAudioFileName): the quality is the
            // last "_" part, and the id is the one whose saved metadata builds this same name.
            val metadataIds = audioDir.listFiles()?.mapNotNull { it.name.substringBefore("_metadata.json", "").toLongOrNull() } ?: emptyList()
            // E.g. "A - B_hq.audio" splits into "A - B" and "hq", so the quality is "hq". A
            // quality that itself holds "_" would be cut to its last part and match no id.
            files ?.mapNotNull { file ->
                val parts = file.nameWithoutExtension.split("_")
                if (parts.size >= 2) {
                    val quality = parts.last()
                    // The first id whose rebuilt name equals this file's name wins; if none match,
                    // mapNotNull drops the file. metadataIds holds ids from names such as
                    // 42_metadata.json; other names yield no number and are skipped.
                    val songId = metadataIds.firstOrNull { buildAudioFileName(it, quality) == file.name } ?: return@mapNotNull null
                    val song = loadAudioMetadata(songId)
                    AudioCacheInfo(songId, quality, file.length(), file.lastModified(), song)
                } else null
            } ?: emptyList()
        } catch (e: Exception) {
            Log.e("CacheManager", "getCachedAudioFiles error: ${e.message}")
            LogManager.logSync("CacheManager", "getCachedAudioFiles error: ${e.message}", "E")
            emptyList()
        }
    }

    /**
     * Written as "<songId>_metadata.json", the pattern that loadAudioMetadata, getCachedAudioFiles
     * and removeAudioFile rely on. It is not an .audio file, so the trim never deletes it.
     */
    fun saveAudioMetadata(songId: Long, song: Song) {
        if (!ensureAudioDir()) return
        try { File(audioDir, "${songId}_metadata.json").writeText(json.encodeToString(song)) } catch (e: Exception) { }
    }

    fun loadAudioMetadata(songId: Long): Song? {
        if (!cacheEnabled()) return null
        return try {
            val file = File(audioDir, "${songId}_metadata.json")
            if (file.exists()) json.decodeFromString<Song>(file.readText()) else null
        } catch (e: Exception) { null }
    }

    /**
     * The audio name is built before the metadata is deleted, because the name is derived from
     * that metadata; the reverse order would look up the placeholder name and leave the audio file
     * behind. All qualities of the song share this metadata, so any other cached quality no longer
     * resolves by name.
     */
    fun removeAudioFile(songId: Long, quality: String) {
        try {
            File(audioDir, buildAudioFileName(songId, quality)).let { if (it.exists()) it.delete() }
            File(audioDir, "${songId}_metadata.json").let { if (it.exists()) it.delete() }
        } catch (_: Exception) { }
    }

    // ==================== 收藏/历史/歌单 ====================

    fun saveFavorites(favorites: List<FavoriteItem>) {
        // The user lists live in cacheDir like cached data, so they follow keepCache and are
        // deleted by clearAll; only clearDataCache spares them.
        if (!ensureCacheDir()) return
        try { File(cacheDir, "favorites.json").writeText(json.encodeToString(favorites)) } catch (e: Exception) { }
    }

    fun loadFavorites(): List<FavoriteItem>? {
        if (!cacheEnabled()) return null
        return try {
            val file = File(cacheDir, "favorites.json")
            if (file.exists()) json.decodeFromString<List<FavoriteItem>>(file.readText()) else null
        } catch (e: Exception) { null }
    }

    fun saveHistory(history: List<HistoryItem>) {
        if (!ensureCacheDir()) return
        try { File(cacheDir, "history.json").writeText(json.encodeToString(history)) } catch (e: Exception) { }
    }

    fun loadHistory(): List<HistoryItem>? {
        if (!cacheEnabled()) return null
        return try {
            val file = File(cacheDir, "history.json")
            if (file.exists()) json.decodeFromString<List<HistoryItem>>(file.readText()) else null
        } catch (e: Exception) { null }
    }

    fun saveMyPlaylists(playlists: List<MyPlaylist>) {
        if (!ensureCacheDir()) return
        try { File(cacheDir, "my_playlists.json").writeText(json.encodeToString(playlists)) } catch (e: Exception) { }
    }

    fun loadMyPlaylists(): List<MyPlaylist>? {
        if (!cacheEnabled()) return null
        return try {
            val file = File(cacheDir, "my_playlists.json")
            if (file.exists()) json.decodeFromString<List<MyPlaylist>>(file.readText()) else null
        } catch (e: Exception) { null }
    }
}
