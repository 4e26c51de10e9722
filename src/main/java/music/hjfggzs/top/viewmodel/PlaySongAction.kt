/*
 * Resolves a song's quality list, picks one quality, and starts playback from a cached or
 * downloaded local file or from the remote URL, then records history, loads lyrics and favourite
 * state, and notifies the player. The single play method runs these steps in a fixed order,
 * reading and filling the view model's in-memory caches for details, lyrics and favourites, and
 * driving the MusicPlayer singleton. Failures in the history, lyrics and favourite steps are
 * caught locally so playback continues. Anything else falls to the outer catch, and the loading
 * flag is cleared on every exit.
 */
package music.hjfggzs.top.viewmodel

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import music.hjfggzs.top.data.local.CacheManager
import music.hjfggzs.top.data.local.LocalHistoryStore
import music.hjfggzs.top.data.local.LogManager
import music.hjfggzs.top.data.model.HistorySongData
import music.hjfggzs.top.data.model.Song
import music.hjfggzs.top.data.model.songIdForApi
import music.hjfggzs.top.data.model.songIdLong
import music.hjfggzs.top.player.LyricsParser
import music.hjfggzs.top.player.MusicPlayer

/**
 * 播放歌曲的业务逻辑
 * 从 PlayerViewModel.playSong 方法中提取
 */
internal class PlaySongAction(
    private val song: Song,
    private val viewModel: PlayerViewModel,
    private val startPosition: Long,
    private val shouldPlay: Boolean
) {
    /**
     * The scope is only checked in the outer catch, so a cancelled caller gets no error message or
     * fallback playback.
     */
    suspend fun play(coroutineScope: CoroutineScope) {
        try {
            val songId = song.songIdLong()
            val apiSongId = song.songIdForApi()
            // A zero or negative id stops here; the return still passes through the finally block,
            // so isLoading is reset.
            if (songId <= 0) {
                viewModel.errorMessage.value = "歌曲ID无效: rid=${song.rid}, id=${song.id}, name=${song.name}"
                return
            }
            // A blank source falls back to this platform name, which is used for the detail and
            // lyrics requests and stored in history.
            val sourcePlatform = song.source.ifBlank { "酷我音乐" }

            // 优先尝试从缓存恢复歌曲详情
            val qualities = if (viewModel.settingsManager.keepCache) {
                // This is a three-level lookup: memory map, then disk, then repository; a hit at a
                // lower level fills every level above it.
                viewModel.songDetailsCache[songId] ?: run {
                    val cachedDetails = CacheManager.loadSongDetails(songId)
                    if (cachedDetails != null) {
                        viewModel.songDetailsCache[songId] = cachedDetails
                        cachedDetails
                    } else {
                        viewModel.musicRepo.getSongDetail(apiSongId, sourcePlatform).data.also {
                            viewModel.songDetailsCache[songId] = it
                            CacheManager.saveSongDetails(songId, it)
                        }
                    }
                }
            } else {
                // With keepCache off, no cache is read or written and every call goes to the
                // repository.
                viewModel.musicRepo.getSongDetail(apiSongId, sourcePlatform).data
            }

            // An empty list returns before MusicPlayer is touched, so the previous song's
            // qualities stay in place.
            if (qualities.isEmpty()) {
                viewModel.errorMessage.value = "没有可用的音质"
                return
            }

            // The list is stored before selection so the outer catch can fall back to its first
            // entry.
            MusicPlayer.setQualities(qualities)

            // 设置默认音质
            val defaultQuality = viewModel.settingsManager.defaultQuality
            // Maps the setting to file types in order of preference; an unrecognised setting
            // behaves like "320k".
            val preferredTypes = when (defaultQuality) {
                "128k" -> listOf("m4a", "ogg")
                "320k" -> listOf("mp3")
                "flac" -> listOf("flac")
                "ape" -> listOf("ape")
                else -> listOf("mp3")
            }

            // The first preferred type present wins, compared case-insensitively; for example
            // "128k" with qualities [mp3, ogg] tries m4a, finds none, then picks ogg; with [mp3,
            // flac] neither matches, so the first entry, mp3, is used.
            var selectedQuality = preferredTypes.firstNotNullOfOrNull { type ->
                qualities.firstOrNull { it.type.equals(type, ignoreCase = true) }
            } ?: qualities.firstOrNull() ?: throw Exception("没有可用的音质")

            MusicPlayer.setQuality(selectedQuality)

            // 根据保持缓存设置决定播放方式
            if (viewModel.settingsManager.keepCache) {
                LogManager.logSync("PlayerViewModel", "keepCache enabled, songId=$songId, quality=${selectedQuality.type}")
                val localAudioFile = CacheManager.getAudioFile(songId, selectedQuality.type)
                LogManager.logSync("PlayerViewModel", "localAudioFile check: exists=${localAudioFile?.exists()}, length=${localAudioFile?.length() ?: 0}")

                // A file that exists but has zero length counts as a miss and is downloaded again.
                if (localAudioFile != null && localAudioFile.exists() && localAudioFile.length() > 0) {
                    MusicPlayer.playUrl("file://${localAudioFile.absolutePath}", startPosition, shouldPlay)
                    Log.d("PlayerViewModel", "使用本地缓存播放: $songId")
                    LogManager.logSync("PlayerViewModel", "使用本地缓存播放: $songId, path=${localAudioFile.absolutePath}")
                } else {
                    try {
                        Log.d("PlayerViewModel", "开始下载音频: songId=$songId, quality=${selectedQuality.type}, url=${selectedQuality.url}")
                        LogManager.logSync("PlayerViewModel", "开始下载音频: songId=$songId, quality=${selectedQuality.type}, url=${selectedQuality.url}")
                        // The download runs on the IO dispatcher and play suspends until it
                        // finishes, so playback starts only after the whole file is on disk.
                        val downloadedFile = withContext(Dispatchers.IO) {
                            CacheManager.downloadAudioFileSync(songId, selectedQuality.type, selectedQuality.url, song)
                        }
                        // On success, metadata is saved, the file is played, and the cached song
                        // count is recalculated from the full list of cached files.
                        if (downloadedFile != null && downloadedFile.exists() && downloadedFile.length() > 0) {
                            // 保存音频元数据
                            CacheManager.saveAudioMetadata(songId, song)
                            MusicPlayer.playUrl("file://${downloadedFile.absolutePath}", startPosition, shouldPlay)
                            viewModel.settingsManager.cachedSongCount = CacheManager.getCachedAudioFiles().size
                            Log.d("PlayerViewModel", "音频下载成功: ${downloadedFile.absolutePath}, 大小: ${downloadedFile.length()} bytes")
                            LogManager.logSync("PlayerViewModel", "音频下载成功: ${downloadedFile.absolutePath}, 大小: ${downloadedFile.length()} bytes")
                        } else {
                            // A missing or empty download falls back to streaming the same
                            // quality's URL at the same start position.
                            Log.e("PlayerViewModel", "音频下载失败，使用网络URL")
                            LogManager.logSync("PlayerViewModel", "音频下载失败: downloadedFile=$downloadedFile, exists=${downloadedFile?.exists()}, length=${downloadedFile?.length()}", "E")
                            MusicPlayer.playUrl(selectedQuality.url, startPosition, shouldPlay)
                        }
                    } catch (e: Exception) {
                        // Exceptions during download take the same streaming fallback, so caching
                        // never blocks playback.
                        Log.e("PlayerViewModel", "音频下载异常: ${e.message}", e)
                        LogManager.logSync("PlayerViewModel", "音频下载异常: ${e.message}", "E")
                        MusicPlayer.playUrl(selectedQuality.url, startPosition, shouldPlay)
                    }
                }
            } else {
                LogManager.logSync("PlayerViewModel", "keepCache disabled, 直接播放网络URL: ${selectedQuality.url}")
                MusicPlayer.playUrl(selectedQuality.url, startPosition, shouldPlay)
            }

            // 添加到播放历史
            try {
                // Local history is written before the remote call, so it is recorded even if the
                // remote call fails; the cover falls back to pic when empty.
                LocalHistoryStore.add(song, songId)
                val historyData = HistorySongData(
                    songId,
                    song.name,
                    song.artist,
                    song.cover.ifEmpty { song.pic },
                    "song",
                    sourcePlatform
                )
                val historyResponse = viewModel.userRepo.addHistory("song", songId, historyData)
                // A non-200 response only sets an error message; playback is unaffected.
                if (historyResponse.code != 200) {
                    viewModel.errorMessage.value = historyResponse.msg.ifEmpty { "播放历史记录失败" }
                }
            } catch (e: Exception) {
                viewModel.errorMessage.value = "播放历史记录失败: ${e.message}"
            }

            // 加载歌词（使用缓存）
            try {
                // Uses the same memory, disk and repository order as the details, storing the
                // response's gc text.
                val lyrics = if (viewModel.settingsManager.keepCache) {
                    viewModel.lyricsCache[songId] ?: run {
                        val cachedLyrics = CacheManager.loadLyrics(songId)
                        if (cachedLyrics != null) {
                            viewModel.lyricsCache[songId] = cachedLyrics
                            cachedLyrics
                        } else {
                            viewModel.musicRepo.getLyrics(apiSongId, sourcePlatform).let { response ->
                                viewModel.lyricsCache[songId] = response.gc
                                CacheManager.saveLyrics(songId, response.gc)
                                response.gc
                            }
                        }
                    }
                } else {
                    viewModel.musicRepo.getLyrics(apiSongId, sourcePlatform).gc
                }
                // Any failure in fetching or parsing is swallowed, so this call sets no lyrics for
                // the song.
                MusicPlayer.setLyrics(LyricsParser.parse(lyrics))
            } catch (_: Exception) {}

            // 检查收藏状态
            try {
                // The cache is only trusted when keepCache is on; otherwise the whole favourites
                // list is fetched every time.
                val isFavorite = if (viewModel.settingsManager.keepCache && viewModel.favoriteCache.containsKey(songId)) {
                    viewModel.favoriteCache[songId]!!
                } else {
                    val favResp = viewModel.userRepo.getFavorites()
                    // A song entry matches by itemId, or by its data's rid when positive and
                    // otherwise its id; for example rid=0, id=42 matches songId 42.
                    val result = favResp.data.filter { it.type == "song" && it.data != null }.any { it.itemId == songId || (it.data?.let { d -> (if (d.rid > 0) d.rid else d.id) == songId } == true) }
                    if (viewModel.settingsManager.keepCache) {
                        viewModel.favoriteCache[songId] = result
                    }
                    result
                }
                MusicPlayer.updateFavoriteState(isFavorite)
            } catch (_: Exception) {
                // Any failure shows the song as not favourited.
                MusicPlayer.updateFavoriteState(false)
            }

            // 通知歌曲变化
            MusicPlayer.notifySongChanged()
        } catch (e: Exception) {
            if (!coroutineScope.isActive) return
            viewModel.errorMessage.value = "加载失败: ${e.message}"
            // Uses the first entry of this song's quality list (MusicPlayer.play empties it for
            // each song); if the details never came, the error message is the only result.
            val fallbackQuality = MusicPlayer.availableQualities.value.firstOrNull()
            if (fallbackQuality != null) {
                MusicPlayer.setQuality(fallbackQuality)
                MusicPlayer.playUrl(fallbackQuality.url, startPosition, shouldPlay)
            }
        } finally {
            // Runs on every exit, including the early returns and the cancelled-scope return.
            viewModel.isLoading.value = false
        }
    }
}
