/*
 * Connects the screen to the shared MusicPlayer. Most playback state is passed straight through
 * from the player's flows. The current song is polled every 500 ms because MusicPlayer.currentSong
 * is read as a plain value, not a flow. playSong cancels any earlier load, hands the song to the
 * player, saves the queue, then starts PlaySongAction, which works with the three caches here. A
 * 250 ms loop refreshes the position and saves queue, index and position to SettingsManager;
 * restoreLastPlayback replays that saved state on creation. init installs the player's switch and
 * favorite callbacks, and onCleared removes them only if they are still the ones installed here.
 */
package music.hjfggzs.top.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.stateIn
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import music.hjfggzs.top.data.SettingsManager
import music.hjfggzs.top.data.model.LyricLine
import music.hjfggzs.top.data.model.Song
import music.hjfggzs.top.data.model.SongQuality
import music.hjfggzs.top.data.repository.MusicRepository
import music.hjfggzs.top.data.repository.UserRepository
import music.hjfggzs.top.player.MusicPlayer

class PlayerViewModel(application: Application) : AndroidViewModel(application) {
    
    // 数据仓库
    internal val musicRepo = MusicRepository()
    internal val userRepo = UserRepository()
    internal val settingsManager = SettingsManager(application)
    /**
     * Decoding skips JSON keys that Song does not declare instead of throwing, so
     * restoreLastPlayback can still read such saved queues.
     */
    private val playbackJson = Json { ignoreUnknownKeys = true }

    // 缓存
    internal val songDetailsCache = object : LinkedHashMap<Long, List<SongQuality>>() {}
    internal val lyricsCache = object : LinkedHashMap<Long, String>() {}
    internal val favoriteCache = object : LinkedHashMap<Long, Boolean>() {}

    // 当前歌曲（轮询 MusicPlayer 的当前歌曲）
    val currentSong: StateFlow<Song?> = flow {
        while (true) {
            emit(MusicPlayer.currentSong)
            delay(500)
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    // 播放状态
    val isPlaying: StateFlow<Boolean> = MusicPlayer.isPlaying
    val position: StateFlow<Long> = MusicPlayer.position
    val duration: StateFlow<Long> = MusicPlayer.duration
    val lyrics: StateFlow<List<LyricLine>> = MusicPlayer.lyrics
    val currentLyricIndex: StateFlow<Int> = MusicPlayer.currentLyricIndex
    /**
     * An index outside the lines gives an empty string, e.g. index -1 before the first line, since
     * getOrNull(-1) is null.
     */
    val currentLyricText: StateFlow<String> = combine(lyrics, currentLyricIndex) { lines, index ->
        lines.getOrNull(index)?.text ?: ""
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "")
    val isFavorited: StateFlow<Boolean> = MusicPlayer.isFavorited
    val playMode: StateFlow<Int> = MusicPlayer.playMode
    val playlist: StateFlow<List<Song>> = MusicPlayer.playlist
    val currentIndex: StateFlow<Int> = MusicPlayer.currentIndex
    
    // 音质
    val availableQualities: StateFlow<List<SongQuality>> = MusicPlayer.availableQualities
    val currentQuality: StateFlow<SongQuality?> = MusicPlayer.currentQuality
    
    // 加载状态
    val isLoading = MutableStateFlow(false)
    val errorMessage = MutableStateFlow<String?>(null)
    
    private var loadJob: Job? = null
    private var positionUpdater: Job? = null
    /**
     * Starting at 0 makes the first updater tick save state at once.
     */
    private var lastStateSaveTime = 0L


    init {
        startPositionUpdater()
        // Indices outside the current playlist are ignored; a valid one goes through playSong so
        // qualities, lyrics and favorite state load for it.
        MusicPlayer.onSwitchRequested = { targetIdx ->
            val currentList = MusicPlayer.playlist.value
            if (targetIdx in currentList.indices) {
                playSong(currentList[targetIdx], currentList, targetIdx)
            }
        }
        MusicPlayer.onFavoriteRequested = {
            MusicPlayer.currentSong?.let { currentSong ->
                val realId = if (currentSong.rid != null && currentSong.rid > 0) currentSong.rid else currentSong.id
                if (realId > 0) {
                    viewModelScope.launch {
                        // The new state is read inside the coroutine, so it flips whatever the
                        // player shows when the coroutine runs.
                        val newState = !MusicPlayer.isFavorited.value
                        try {
                            MusicPlayer.updateFavoriteState(newState)
                            favoriteCache[realId] = newState
                            userRepo.toggleFavorite(realId, currentSong)
                        } catch (e: Exception) {
                            // Undoes the optimistic flip for this song; the shown state is
                            // another song's once that one plays.
                            val rollbackState = !newState
                            if (MusicPlayer.currentSong == currentSong) MusicPlayer.updateFavoriteState(rollbackState)
                            favoriteCache[realId] = rollbackState
                        }
                    }
                }
            }
        }
        // Runs after both callbacks are set, so a restored song can already use them.
        restoreLastPlayback()
    }

    // The callbacks init gave the player (set after init runs), so onCleared drops only its own.
    private val switchRequested = MusicPlayer.onSwitchRequested
    private val favoriteRequested = MusicPlayer.onFavoriteRequested

    private fun startPositionUpdater() {
        positionUpdater = viewModelScope.launch {
            while (isActive) {
                MusicPlayer.updatePosition()
                val now = System.currentTimeMillis()
                // Saves are throttled: with the 250 ms delay, after a save at t = 0 the next one
                // comes at about 1750 ms, the first tick past 1500 ms.
                if (now - lastStateSaveTime > 1500L) {
                    saveCurrentPlaybackState()
                    lastStateSaveTime = now
                }
                delay(250)
            }
        }
    }

    // 播放指定歌曲
    fun playSong(
        song: Song,
        playlist: List<Song> = listOf(song),
        index: Int = 0,
        startPosition: Long = 0L,
        shouldPlay: Boolean = true
    ) {
        // Stops an older song's load from applying its results after a newer song has started.
        loadJob?.cancel()
        
        // 更新基础状态
        isLoading.value = true
        errorMessage.value = null
        MusicPlayer.play(song, playlist, index)
        // Saves with the requested start position, because the player's position flow may still
        // hold the previous song's value.
        saveCurrentPlaybackState(startPosition)

        // 加载音质、歌词与收藏状态（优先使用缓存）
        loadJob = viewModelScope.launch {
            // The coroutine's own scope is passed, so the action's work ends when loadJob is
            // cancelled.
            PlaySongAction(song, this@PlayerViewModel, startPosition, shouldPlay).play(this)
        }
    }

    /** 持久化当前播放队列与位置，供之后恢复播放。 */
    private fun saveCurrentPlaybackState(positionOverride: Long? = null) {
        try {
            val queue = MusicPlayer.playlist.value
            val index = MusicPlayer.currentIndex.value
            // An empty queue or an out-of-range index leaves the previously saved state untouched.
            if (queue.isEmpty() || index !in queue.indices) return
            settingsManager.lastPlaylistJson = playbackJson.encodeToString(
                ListSerializer(Song.serializer()),
                queue
            )
            settingsManager.lastPlayIndex = index
            // playSong passes its start position here; the periodic saves use the live position.
            settingsManager.lastPlayPosition = positionOverride ?: MusicPlayer.position.value
        } catch (_: Exception) {
        }
    }

    private fun restoreLastPlayback() {
        viewModelScope.launch {
            try {
                val json = settingsManager.lastPlaylistJson
                // A queue the player still holds in this process is newer than the saved one.
                if (json.isBlank() || MusicPlayer.playlist.value.isNotEmpty()) return@launch
                val queue = playbackJson.decodeFromString(
                    ListSerializer(Song.serializer()),
                    json
                )
                if (queue.isEmpty()) return@launch
                // The saved index is clamped to the decoded queue, e.g. a saved 9 with a 5-song
                // queue becomes 4, and a negative index becomes 0.
                val index = settingsManager.lastPlayIndex.coerceIn(0, queue.lastIndex)
                val position = settingsManager.lastPlayPosition.coerceAtLeast(0L)
                // startupAutoPlay decides whether the restored song starts playing or only loads
                // at the saved position.
                playSong(queue[index], queue, index, position, settingsManager.startupAutoPlay)
            } catch (_: Exception) {
            }
        }
    }

    // 播放/暂停切换
    fun togglePlayPause() {
        MusicPlayer.togglePlayPause()
    }

    // 跳转到指定位置
    fun seekTo(positionMs: Long) {
        MusicPlayer.seekTo(positionMs)
    }

    // 播放下一首
    fun playNext() {
        MusicPlayer.next()
    }

    // 播放上一首
    fun playPrevious() {
        MusicPlayer.previous()
    }

    // 切换收藏状态
    fun toggleFavorite() {
        MusicPlayer.currentSong?.let { currentSong ->
            val realId = if (currentSong.rid != null && currentSong.rid > 0) currentSong.rid else currentSong.id
            if (realId > 0) {
                viewModelScope.launch {
                    // 乐观更新
                    val newState = !MusicPlayer.isFavorited.value
                    try {
                        MusicPlayer.updateFavoriteState(newState)
                        favoriteCache[realId] = newState

                        UserRepository().toggleFavorite(realId, currentSong)
                    } catch (e: Exception) {
                        // 失败回退（仅本曲）
                        val rollbackState = !newState
                        if (MusicPlayer.currentSong == currentSong) MusicPlayer.updateFavoriteState(rollbackState)
                        favoriteCache[realId] = rollbackState
                    }
                }
            }
        }
    }

    // 播放下一首 (兼容旧名)
    fun next() {
        MusicPlayer.next()
    }

    // 播放上一首 (兼容旧名)
    fun previous() {
        MusicPlayer.previous()
    }

    // 从播放队列移除指定位置的歌曲
    fun removeFromPlaylist(index: Int) {
        // A non-null result is replayed through playSong at the player's updated index so its
        // details load; on null nothing is restarted here.
        val nextSong = MusicPlayer.removeFromPlaylist(index)
        if (nextSong != null) {
            playSong(nextSong, MusicPlayer.playlist.value, MusicPlayer.currentIndex.value)
        }
    }

    // 切换播放模式
    fun cyclePlayMode() {
        MusicPlayer.cyclePlayMode()
    }

    // 切换音质
    fun switchQuality(quality: SongQuality) {
        // Position and play state are read before the quality changes, so the new URL resumes at
        // the same point, paused or playing as before.
        val currentPos = position.value
        val playing = isPlaying.value
        
        MusicPlayer.setQuality(quality)
        MusicPlayer.playUrl(quality.url, currentPos, playing)
    }

    // 释放资源
    override fun onCleared() {
        super.onCleared()
        // Cancelling the updater also stops the periodic state saves.
        positionUpdater?.cancel()
        loadJob?.cancel()
        // The player outlives this view model: it drops the callbacks into it, unless a newer
        // view model has set its own.
        if (MusicPlayer.onSwitchRequested === switchRequested) MusicPlayer.onSwitchRequested = null
        if (MusicPlayer.onFavoriteRequested === favoriteRequested) MusicPlayer.onFavoriteRequested = null
    }
}
