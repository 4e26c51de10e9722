/*
 * A process-wide singleton that owns one ExoPlayer and one MediaSessionCompat and publishes the
 * playlist, current index, playback, lyric, quality and favourite state as StateFlows for the UI.
 * init must run first; play() then resets state for a song, starts the foreground service and
 * loads the cover, and playUrl() loads and starts the media once the caller has a URL. Track
 * changes are not performed here: next, previous, the session's skip buttons and the end of a
 * track each compute a target index and pass it to onSwitchRequested. Position and the lyric
 * highlight only advance when updatePosition is called periodically, and the notification is
 * rebuilt from current state through MusicNotificationManager.
 */
package music.hjfggzs.top.player

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.support.v4.media.session.MediaSessionCompat
import android.util.Log
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import coil.Coil
import coil.request.ImageRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import music.hjfggzs.top.data.model.LyricLine
import music.hjfggzs.top.data.model.Song
import music.hjfggzs.top.data.model.SongQuality

object MusicPlayer {

    /**
     * A non-null player doubles as the initialised flag: init returns early when it is set, play
     * does nothing while it is null, and release clears it so init can run again.
     */
    var exoPlayer: ExoPlayer? = null
        private set
    var mediaSession: MediaSessionCompat? = null
        private set
    private var notificationManager: MusicNotificationManager? = null
    private var appContext: Context? = null
    /**
     * Reset to null by play and set only by that song's cover coroutine, so the notification never
     * shows the previous song's art.
     */
    private var coverBitmap: Bitmap? = null

    private val _playlist = MutableStateFlow<List<Song>>(emptyList())
    val playlist: StateFlow<List<Song>> = _playlist.asStateFlow()

    /**
     * -1 means no current song; currentSong yields null for any index outside the playlist.
     */
    private val _currentIndex = MutableStateFlow(-1)
    val currentIndex: StateFlow<Int> = _currentIndex.asStateFlow()

    private val _isPlaying = MutableStateFlow(false)
    val isPlaying: StateFlow<Boolean> = _isPlaying.asStateFlow()

    private val _position = MutableStateFlow(0L)
    val position: StateFlow<Long> = _position.asStateFlow()

    private val _duration = MutableStateFlow(0L)
    val duration: StateFlow<Long> = _duration.asStateFlow()

    private val _lyrics = MutableStateFlow<List<LyricLine>>(emptyList())
    val lyrics: StateFlow<List<LyricLine>> = _lyrics.asStateFlow()

    private val _currentLyricIndex = MutableStateFlow(0)
    val currentLyricIndex: StateFlow<Int> = _currentLyricIndex.asStateFlow()

    // 0=列表循环, 1=单曲循环, 2=随机播放
    private val _playMode = MutableStateFlow(0)
    val playMode: StateFlow<Int> = _playMode.asStateFlow()

    private val _currentQuality = MutableStateFlow<SongQuality?>(null)
    val currentQuality: StateFlow<SongQuality?> = _currentQuality.asStateFlow()

    // 当前歌曲可用音质列表
    private val _availableQualities = MutableStateFlow<List<SongQuality>>(emptyList())
    val availableQualities: StateFlow<List<SongQuality>> = _availableQualities.asStateFlow()

    // 打开歌词页的请求计数，每次请求加一
    private val _lyricsOpenRequest = MutableStateFlow(0)
    val lyricsOpenRequest: StateFlow<Int> = _lyricsOpenRequest.asStateFlow()

    // 收藏状态（传给通知）
    private val _isFavorited = MutableStateFlow(false)
    val isFavorited: StateFlow<Boolean> = _isFavorited.asStateFlow()

    /** 收藏请求回调（由外部注入） */
    var onFavoriteRequested: (() -> Unit)? = null

    /** 请求打开歌词页 */
    fun requestOpenLyrics() {
        // A StateFlow drops a value equal to the current one, so an increasing counter makes every
        // request a distinct emission, even two identical requests in a row.
        _lyricsOpenRequest.value = _lyricsOpenRequest.value + 1
    }

    /** 更新收藏状态并刷新通知 */
    fun updateFavoriteState(isFavorited: Boolean) {
        _isFavorited.value = isFavorited
        // refreshNotification also pulls the live position first, so the favourite change goes out
        // with up-to-date progress.
        refreshNotification()
    }

    private var lastNotifyTime = 0L
    private var lastProgressNotifyTime = 0L
    /** 切歌回调，由外部注入；参数为要切换到的 currentIndex（支持越界，使用方自行处理循环） */
    var onSwitchRequested: ((Int) -> Unit)? = null

    // ==================== currentSong ====================

    val currentSong: Song?
        get() {
            val idx = _currentIndex.value
            return if (idx in _playlist.value.indices) _playlist.value[idx] else null
        }

    // ==================== init ====================

    fun init(context: Context) {
        if (exoPlayer != null) return

        appContext = context.applicationContext

        // 1. 创建 ExoPlayer（不自动播放，等用户主动触发）
        val player = ExoPlayer.Builder(context).build()
        player.addListener(object : Player.Listener {
            // Both listener callbacks write _isPlaying, so whichever fires last decides the
            // published value.
            override fun onPlaybackStateChanged(state: Int) {
                // 状态为 READY(3) 且 playWhenReady 为 true 时才算在播放
                _isPlaying.value = (state == Player.STATE_READY) && player.playWhenReady

                // ===== 播放完成：自动切歌 =====
                // STATE_ENDED = 4
                if (state == Player.STATE_ENDED) {
                    val currentMode = _playMode.value
                    when (currentMode) {
                        1 -> { // 单曲循环：重新开始当前歌曲
                            // Single-track loop restarts in place without onSwitchRequested, so
                            // the index, lyrics and cover are kept.
                            player.seekTo(0)
                            player.playWhenReady = true
                        }
                        else -> {
                            // 列表循环(0)或随机(2)：走统一的 onSwitchRequested 接管切歌
                            val list = _playlist.value
                            val cur = _currentIndex.value
                            // With an empty playlist nothing happens and the player stays in the
                            // ended state.
                            if (list.isNotEmpty()) {
                                // For list loop with 3 songs and cur 2, (2 + 1) % 3 = 0 wraps to
                                // the first song; random mode may pick the current index again.
                                val nextTarget = when (currentMode) {
                                    2 -> list.indices.random()
                                    else -> (cur + 1) % list.size
                                }
                                Log.d("MusicPlayer", "播放完成，自动切换到下一首: $nextTarget")
                                onSwitchRequested?.invoke(nextTarget)
                            }
                        }
                    }
                }
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                _isPlaying.value = isPlaying
                updateNotification(_position.value)
            }
        })
        player.playWhenReady = false   // ★ 不要自动播放，等用户触发
        exoPlayer = player

        // 2. 创建 MediaSession
        val session = MediaSessionCompat(context, "FeiniaoMusic")
        session.isActive = true
        session.setCallback(object : MediaSessionCompat.Callback() {
            // Play plays and pause pauses, whatever the player's state (it may be buffering).
            override fun onPlay() { exoPlayer?.play() }
            override fun onPause() { exoPlayer?.pause() }
            // Unlike next and previous, the session's skip buttons ignore play mode and do not
            // wrap, so they can pass -1 or playlist.size.
            override fun onSkipToNext() { onSwitchRequested?.invoke(_currentIndex.value + 1) }
            override fun onSkipToPrevious() { onSwitchRequested?.invoke(_currentIndex.value - 1) }
            // Routed through seekTo so that position, lyric highlight and notification update at
            // once, with negative positions clamped to 0.
            override fun onSeekTo(pos: Long) = seekTo(pos.coerceAtLeast(0))
        })
        mediaSession = session

        // 3. 创建通知管理器（不立即发送通知，等播放时再发）
        notificationManager = MusicNotificationManager(context, session)
    }

    // ==================== 播放控制 ====================

    fun play(song: Song, playlist: List<Song> = listOf(song), index: Int = 0) {
        // Calls made before init are ignored without any error.
        if (exoPlayer == null) return

        // ★ 进入新歌前，立刻停掉旧歌，防止旧流继续从头播放
        exoPlayer?.stop()

        // The index is not checked against the list; an out-of-range index leaves currentSong
        // null, and updateNotification then returns early.
        _playlist.value = playlist
        _currentIndex.value = index

        // 启动前台播放服务
        appContext?.let { ctx ->
            try {
                val serviceIntent = Intent(ctx, MusicPlaybackService::class.java)
                // Android O and later require startForegroundService; a failure is only logged and
                // the rest of play continues.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ctx.startForegroundService(serviceIntent)
                } else {
                    ctx.startService(serviceIntent)
                }
            } catch (e: Exception) {
                Log.e("MusicPlayer", "启动播放前台服务失败", e)
            }
        }

        // 用 Coil 加载封面
        coverBitmap = null
        // pic is preferred and cover is the fallback; when both are empty no load starts and the
        // notification has no album art.
        val coverUrl = song.pic.ifEmpty { song.cover }
        if (coverUrl.isNotEmpty()) {
            appContext?.let { ctx ->
                // On the main thread, the player's own: Coil loads off it, and the notification
                // reads the player.
                CoroutineScope(Dispatchers.Main).launch {
                    try {
                        val loader = Coil.imageLoader(ctx)
                        val request = ImageRequest.Builder(ctx)
                            .data(coverUrl)
                            .size(512, 512)   // 封面尺寸：512px
                            .build()
                        // execute suspends until the request finishes; exceptions it throws are
                        // caught below and only logged.
                        val result = loader.execute(request)
                        // A drawable that is not a BitmapDrawable is ignored, and coverBitmap
                        // stays null; so is a cover that arrives after another song started.
                        if (result.drawable is BitmapDrawable && currentSong == song) {
                            coverBitmap = (result.drawable as BitmapDrawable).bitmap
                            // 封面加载完成后刷新通知
                            updateNotification()
                        }
                    } catch (e: Exception) {
                        Log.e("MusicPlayer", "封面加载失败: ${e.message}")
                    }
                }
            }
        }

        // 清空旧歌词与旧音质列表
        _availableQualities.value = emptyList()
        _lyrics.value = emptyList()
        _currentLyricIndex.value = 0

        // 先重置状态（等视图层调用 playUrl 后再真正启动）
        _isPlaying.value = false
        _position.value = 0
        // Seeded from the song's metadata in seconds so the UI shows a length before the player
        // knows it, e.g. 215 becomes 215000 ms.
        _duration.value = song.duration * 1000L
    }

    /** 真正设置媒体源并播放 URL（由视图层拿到 URL 后调用） */
    fun playUrl(url: String, startPosition: Long = 0, shouldPlay: Boolean = true) {
        val player = exoPlayer ?: return
        // 用 setMediaItem 带起始位置，一次性告诉播放器"从这里开始"，不会先播放 0
        player.setMediaItem(MediaItem.fromUri(url), startPosition)
        // With shouldPlay false the media is prepared but stays paused at startPosition.
        player.prepare()
        player.playWhenReady = shouldPlay
        // The player is not yet playing at this point, so onIsPlayingChanged sends the playing
        // state to the notification once playback actually starts.
        updateNotification()
    }

    fun togglePlayPause() {
        val player = exoPlayer ?: return
        // isPlaying is false while buffering, so toggling during buffering calls play rather than
        // pause.
        if (player.isPlaying) {
            player.pause()
        } else {
            player.play()
        }
    }

    fun seekTo(positionMs: Long) {
        val safePos = positionMs.coerceAtLeast(0)
        exoPlayer?.seekTo(safePos)
        // ★ 关键：立刻更新内部状态，不等 ExoPlayer 异步回调
        _position.value = safePos
        updateLyricIndex(safePos)
        // Only the progress and play state in the notification are updated here, not a full
        // rebuild.
        notificationManager?.updatePlaybackState(exoPlayer?.isPlaying ?: false, safePos)
    }

    fun next() {
        val list = _playlist.value
        val cur = _currentIndex.value
        if (list.isEmpty()) return
        // In mode 1 the current index is still sent through onSwitchRequested rather than a seek;
        // list loop with 4 songs and cur 3 gives (3 + 1) % 4 = 0.
        val nextIndex = when (_playMode.value) {
            1 -> cur                                 // 单曲循环：点下一首也重播当前
            2 -> list.indices.random()               // 随机：随机一首
            else -> (cur + 1) % list.size            // 列表循环
        }
        Log.d("MusicPlayer", "手动切换到下一首: $nextIndex")
        onSwitchRequested?.invoke(nextIndex)
    }

    fun previous() {
        val list = _playlist.value
        val cur = _currentIndex.value
        if (list.isEmpty()) return
        // 超过 3 秒 → 从头播放当前
        val prevIndex = if (_position.value > 3000) {
            cur
        } else {
            when (_playMode.value) {
                1 -> cur                                 // 单曲循环：点上一首也重播当前
                2 -> list.indices.random()               // 随机：随机一首
                else -> if (cur > 0) cur - 1 else list.size - 1
            }
        }
        // Any target equal to cur, including a random pick of the same song, restarts in place
        // instead of switching.
        if (prevIndex == cur) {
            seekTo(0)
            exoPlayer?.play()
        } else {
            Log.d("MusicPlayer", "手动切换到上一首: $prevIndex")
            onSwitchRequested?.invoke(prevIndex)
        }
    }

    /**
     * 从播放列表移除指定索引的歌曲。
     * - 移除的是当前歌曲：返回新的当前歌曲，UI 层应接着播放新当前。
     * - 移除的不是当前歌曲：调整 currentIndex，不中断当前播放。
     * 返回值：若被移除的是当前歌曲，返回应继续播放的新歌曲；否则返回 null。
     */
    fun removeFromPlaylist(index: Int): Song? {
        val list = _playlist.value
        if (index !in list.indices) return null
        val cur = _currentIndex.value
        val removingCurrent = index == cur
        // Building a new list gives the StateFlow a new value to emit; changing the old list in
        // place would not be published.
        val newList = list.toMutableList().apply { removeAt(index) }
        _playlist.value = newList
        if (newList.isEmpty()) {
            _currentIndex.value = -1
            exoPlayer?.stop()
            _isPlaying.value = false
            _position.value = 0
            _duration.value = 0
            updateNotification()
            return null
        }
        // For [A, B, C, D] with cur 2: removing index 0 gives cur 1 (still C); removing 2 keeps
        // index 2, now D; removing 1 (B) also gives 1, because index < cur, so C stays current.
        _currentIndex.value = when {
            index < cur -> cur - 1            // 移除了前面的歌，当前索引前移
            removingCurrent -> index.coerceAtMost(newList.lastIndex)  // 指向移除位后的一首
            else -> cur.coerceAtMost(newList.lastIndex)
        }
        // Only returns the song that should play next; starting it is left to the caller.
        return if (removingCurrent) newList.getOrNull(_currentIndex.value) else null
    }

    // ==================== 播放模式 ====================

    fun cyclePlayMode() {
        // 0(列表循环) -> 1(单曲循环) -> 2(随机) 循环
        _playMode.value = (_playMode.value + 1) % 3
    }

    // ==================== 歌词 ====================

    fun setLyrics(lyricsList: List<LyricLine>) {
        _lyrics.value = lyricsList
        // The highlight restarts at the first line whenever lyrics are replaced.
        _currentLyricIndex.value = 0
    }

    fun updateLyricIndex(positionMs: Long) {
        val list = _lyrics.value
        if (list.isEmpty()) return
        // 找到最后一个 time <= positionMs 的索引，即"当前应高亮"的那一行
        // Before the first line's time this is the first line, as after setLyrics.
        val index = list.indexOfLast { it.time <= positionMs }.coerceAtLeast(0)
        if (index != _currentLyricIndex.value) {
            _currentLyricIndex.value = index
        }
    }

    // ==================== 位置同步（必须主动调用！） ====================
    // 由外部定期调用，_position/_duration/歌词才会更新

    fun updatePosition() {
        // Nothing polls the player here, so published position, duration and lyric index stay
        // frozen unless this is called periodically.
        val player = exoPlayer ?: return
        _position.value = player.currentPosition
        // ExoPlayer reports a negative unset duration before the media is prepared, which is
        // clamped to 0 here, replacing the metadata duration seeded by play.
        _duration.value = player.duration.coerceAtLeast(0)
        updateLyricIndex(player.currentPosition)
    }

    // ==================== 音质信息 ====================

    // 供视图层在拿到 qualities 后调用，保存"当前可用音质列表"
    fun setQualities(qualities: List<SongQuality>) {
        _availableQualities.value = qualities
    }

    fun setQuality(quality: SongQuality) {
        _currentQuality.value = quality
    }

    // ==================== 通知 ====================

    /**
     * 刷新通知
     * @param position 当前播放位置（毫秒），小于 0 时取播放器当前位置
     */
    internal fun updateNotification(position: Long = -1L) {
        // Returns silently when there is no current song, before init, or without a context.
        val song = currentSong ?: return
        val nm = notificationManager ?: return
        appContext ?: return

        // The default of -1 reads the live position; duration comes from the player whenever one
        // exists, and _duration is used only when the player is null.
        val pos = if (position >= 0) position else (exoPlayer?.currentPosition ?: 0)
        val dur = exoPlayer?.duration?.coerceAtLeast(0) ?: _duration.value
        val playing = exoPlayer?.isPlaying ?: false

        val nb = nm.buildNotification(
            song = song,
            isPlaying = playing,
            position = pos,
            duration = dur,
            albumArt = coverBitmap,
            isFavorited = _isFavorited.value
        )

        nm.notify(nb)
    }

    /** 切歌时由外部调用，刷新通知 */
    fun notifySongChanged() {
        lastNotifyTime = 0L
        updateNotification()
    }

    /** 同步最新进度并刷新通知 */
    fun refreshNotification() {
        // 先同步最新进度，再发通知
        updatePosition()
        lastNotifyTime = 0
        // Called with no argument, so the position is read live from the player, just after
        // updatePosition has synced the flows.
        updateNotification()
    }

    // ==================== 释放 ====================

    /** 释放播放器与会话，并取消通知 */
    fun release() {
        // The notification is cancelled before the player goes away; notificationManager is not
        // cleared, and a later init replaces it.
        notificationManager?.cancel()
        exoPlayer?.release()
        exoPlayer = null
        mediaSession?.isActive = false
        mediaSession?.release()
        mediaSession = null
    }
}
