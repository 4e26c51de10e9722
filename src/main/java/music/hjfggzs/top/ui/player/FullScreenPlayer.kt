/*
 * Draws the full-screen player from PlayerViewModel's state flows: a top bar, a two-page pager for
 * cover and lyrics, an action row, a seek slider with times, and the transport controls. Playback
 * commands go straight to the view model. Closing, quality, download, playlist, queue and more are
 * handed to the caller's callbacks. Two effects keep the pager page and the caller's showLyrics
 * flag in step.
 */
package music.hjfggzs.top.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.PlaylistAdd
import androidx.compose.material.icons.automirrored.filled.QueueMusic
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.RepeatOne
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import music.hjfggzs.top.data.SettingsManager
import music.hjfggzs.top.ui.theme.LocalFeiniaoUi
import music.hjfggzs.top.viewmodel.LibraryViewModel
import music.hjfggzs.top.viewmodel.PlayerViewModel

/**
 * 全屏播放器：封面页与歌词页（左右滑动或点歌词按钮切换）、进度条与播放控制。
 * showLyrics 选中歌词页；手势翻页后通过 onToggleLyrics 让它跟上当前页。
 * libraryViewModel is part of MainApp's call; the sheets it feeds are opened through the callbacks.
 */
@Composable
fun FullScreenPlayer(
    viewModel: PlayerViewModel,
    libraryViewModel: LibraryViewModel,
    showLyrics: Boolean,
    onToggleLyrics: () -> Unit,
    onClose: () -> Unit,
    onShowQualityPicker: () -> Unit,
    onDownload: () -> Unit,
    onAddToPlaylist: () -> Unit,
    onOpenQueue: () -> Unit,
    onOpenMore: () -> Unit,
) {
    // Each flow becomes Compose state, and any change recomposes this whole function.
    val song by viewModel.currentSong.collectAsState()
    val isPlaying by viewModel.isPlaying.collectAsState()
    // position and currentLyricIndex stay as State holders instead of being read through by. The
    // lyric item, which is remembered on lyrics alone, is handed these live holders rather than
    // one frame's numbers.
    val position = viewModel.position.collectAsState()
    val duration by viewModel.duration.collectAsState()
    val lyrics by viewModel.lyrics.collectAsState()
    val currentLyricIndex = viewModel.currentLyricIndex.collectAsState()
    val currentLyricText by viewModel.currentLyricText.collectAsState()
    val isFavorited by viewModel.isFavorited.collectAsState()
    val playMode by viewModel.playMode.collectAsState()
    val currentQuality by viewModel.currentQuality.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val errorMessage by viewModel.errorMessage.collectAsState()

    val context = LocalContext.current
    // The settings object is remembered, and detailCoverBackground and backgroundBlurRadius are
    // read from it each time this composable runs.
    val settings = remember { SettingsManager(context) }
    val ui = LocalFeiniaoUi.current
    // pic is preferred; cover is used only when pic is empty, as for the notification.
    val coverUrl = song?.let { it.pic.ifEmpty { it.cover } } ?: ""

    // ── 封面 / 歌词 两页 ──────────────────────────────
    // Page 0 is the cover and page 1 the lyrics; a lyrics request opens straight on page 1.
    val pagerState = rememberPagerState(initialPage = if (showLyrics) 1 else 0, pageCount = PagerPageCount)
    // Runs on the first composition and whenever the flag flips. On the first run the pager
    // already sits on the target page, so nothing moves.
    LaunchedEffect(showLyrics) {
        pagerState.animateScrollToPage(if (showLyrics) 1 else 0)
    }
    // A swipe settles on a page without touching showLyrics, so the flag is toggled to match it.
    LaunchedEffect(pagerState.settledPage) {
        // Example: a swipe to lyrics settles on page 1 while showLyrics is false, so the flag is
        // toggled. The caller's new true then makes the effect above scroll to page 1, where the
        // pager already is. When the button flips the flag first, the page settles to match and no
        // second toggle follows.
        if ((pagerState.settledPage == 1) != showLyrics) onToggleLyrics()
    }
    // Built once per pager state and drawn inside the lyrics button of the action row.
    val pagerIcon = remember(pagerState) { PagerIconSlot(pagerState) }

    // 进度条拖动中只改本地值，松手后才跳转
    var dragging by remember { mutableStateOf(false) }
    // A tap without a drag still goes through onValueChange before onValueChangeFinished, so
    // dragValue holds the target when seekTo runs.
    var dragValue by remember { mutableFloatStateOf(0f) }
    // Before a duration is known it is 0, and the floor of 1 keeps the slider range at 0f..1f
    // instead of an empty range.
    val maxValue = duration.coerceAtLeast(1L).toFloat()
    // Example: position 5000 with duration 4000 shows as 4000, and a negative position shows as 0.
    val sliderValue = (if (dragging) dragValue else position.value.toFloat()).coerceIn(0f, maxValue)

    // Surface takes the touches, so nothing under the overlay can be clicked through it.
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Box(Modifier.fillMaxSize()) {
            // ── 封面背景（设置：详情页封面背景） ──────────
            if (settings.detailCoverBackground && coverUrl.isNotEmpty()) {
                // Compose's blur has no effect below Android 12, where the cover is drawn sharp
                // under the veil.
                AsyncImage(
                    model = coverUrl,
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize().blur(settings.backgroundBlurRadius.dp)
                )
                // A veil of the theme background keeps the texts readable over any cover.
                Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background.copy(alpha = 0.6f)))
            }

            // The status and navigation bar insets are padded so the controls stay clear of the
            // system bars.
            Column(
                modifier = Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // ── 顶栏：关闭 / 歌名歌手 / 更多 ─────────
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // Closing is left to the caller, and nothing here hides the player itself.
                    IconButton(onClick = onClose) {
                        Icon(Icons.Default.KeyboardArrowDown, "关闭", modifier = Modifier.size(32.dp))
                    }
                    // weight(1f) leaves the two icon buttons their full size and makes long titles
                    // end in an ellipsis.
                    Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(
                            song?.name ?: "", style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis
                        )
                        Text(
                            song?.artist ?: "", style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                    // The more menu is opened by the caller.
                    IconButton(onClick = onOpenMore) {
                        Icon(Icons.Default.MoreVert, "更多")
                    }
                }

                // weight(1f) gives the pager all the height that the top bar, action row, slider
                // and controls leave.
                HorizontalPager(state = pagerState, modifier = Modifier.fillMaxWidth().weight(1f)) { page ->
                    if (page == 0) {
                        // ── 封面页 ──
                        Column(
                            Modifier.fillMaxSize(),
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // The cover is a square at 82% of the width. Its glass background
                            // shows while the image loads or when coverUrl is empty.
                            AsyncImage(
                                model = coverUrl,
                                contentDescription = "封面",
                                contentScale = ContentScale.Crop,
                                modifier = Modifier.fillMaxWidth(0.82f).aspectRatio(1f)
                                    .clip(MaterialTheme.shapes.extraLarge)
                                    .background(MaterialTheme.colorScheme.surfaceContainer.copy(alpha = ui.glassAlpha))
                            )
                            Spacer(Modifier.height(24.dp))
                            // The current lyric line appears under the cover, so a lyric is
                            // visible on page 0 too.
                            Text(
                                currentLyricText, color = MaterialTheme.colorScheme.primary,
                                style = MaterialTheme.typography.bodyLarge, textAlign = TextAlign.Center,
                                maxLines = 2, overflow = TextOverflow.Ellipsis
                            )
                        }
                    } else {
                        // ── 歌词页：当前行跟随播放，点一行跳到那里 ──
                        val listState = rememberLazyListState()
                        // Example: current index 10 scrolls to item 8, two lines before the
                        // current one, and indices 0 and 1 both scroll to 0. Keying on lyrics also
                        // re-aligns the list when a new song's lyrics arrive.
                        LaunchedEffect(currentLyricIndex.value, lyrics) {
                            if (lyrics.isNotEmpty()) {
                                listState.animateScrollToItem((currentLyricIndex.value - 2).coerceAtLeast(0))
                            }
                        }
                        if (lyrics.isEmpty()) {
                            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                Text("暂无歌词", color = MaterialTheme.colorScheme.onSurfaceVariant)
                            }
                        } else {
                            // Rebuilt only when the lyrics list changes. Because the index and
                            // position arrive as State holders, one instance serves every line
                            // update.
                            val lyricItem = remember(lyrics) {
                                LyricItemContent(lyrics, currentLyricIndex, viewModel, position)
                            }
                            // The 120dp padding at the top and bottom lets the first and last
                            // lines scroll away from the list edges.
                            LazyColumn(
                                state = listState,
                                modifier = Modifier.fillMaxSize(),
                                contentPadding = PaddingValues(vertical = 120.dp)
                            ) {
                                // Each row calls the shared item with its LazyItemScope and its
                                // index.
                                items(lyrics.size) { index -> lyricItem(this, index) }
                            }
                        }
                    }
                }

                // Shown only while errorMessage is non-null, between the pager and the action row.
                errorMessage?.let {
                    Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }

                // ── 操作行：收藏 / 音质 / 下载 / 添加到歌单 / 歌词 ──
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The filled, primary-tinted heart follows isFavorited from the view model;
                    // the tap itself only calls toggleFavorite.
                    IconButton(onClick = { viewModel.toggleFavorite() }) {
                        Icon(
                            if (isFavorited) Icons.Default.Favorite else Icons.Default.FavoriteBorder, "收藏",
                            tint = if (isFavorited) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface
                        )
                    }
                    // The button's text changes with the current quality, so semantics gives it a
                    // fixed spoken name.
                    TextButton(
                        onClick = onShowQualityPicker,
                        modifier = Modifier.semantics { contentDescription = "音质" }
                    ) {
                        Text(currentQuality?.ts ?: "音质", fontWeight = FontWeight.SemiBold)
                    }
                    // Download and add-to-playlist only signal the caller.
                    IconButton(onClick = onDownload) {
                        Icon(Icons.Default.Download, "下载")
                    }
                    IconButton(onClick = onAddToPlaylist) {
                        Icon(Icons.AutoMirrored.Filled.PlaylistAdd, "添加到歌单")
                    }
                    // Follows the same path a swipe ends in: the caller flips showLyrics, and the
                    // first effect scrolls the pager.
                    IconButton(onClick = onToggleLyrics) {
                        pagerIcon()
                    }
                }

                // ── 进度条 ──────────────────────────────
                Slider(
                    value = sliderValue,
                    onValueChange = { dragging = true; dragValue = it },
                    onValueChangeFinished = {
                        viewModel.seekTo(dragValue.toLong())
                        dragging = false
                    },
                    valueRange = 0f..maxValue,
                    modifier = Modifier.fillMaxWidth()
                )
                // The left time shows sliderValue, so during a drag it follows the finger instead
                // of the playing position.
                Row(Modifier.fillMaxWidth()) {
                    Text(formatTime(sliderValue.toLong()), style = MaterialTheme.typography.labelSmall)
                    // The spacer pushes the total duration to the right edge.
                    Spacer(Modifier.weight(1f))
                    Text(formatTime(duration), style = MaterialTheme.typography.labelSmall)
                }

                // ── 播放控制：模式 / 上一首 / 播放暂停 / 下一首 / 队列 ──
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 8.dp),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // 0=列表循环, 1=单曲循环, 2=随机播放
                    IconButton(onClick = { viewModel.cyclePlayMode() }) {
                        // Any mode other than 0 and 1 draws the shuffle icon. Repeat-one and
                        // shuffle are tinted primary to look active.
                        when (playMode) {
                            0 -> Icon(Icons.Default.Repeat, "列表循环")
                            1 -> Icon(Icons.Default.RepeatOne, "单曲循环", tint = MaterialTheme.colorScheme.primary)
                            else -> Icon(Icons.Default.Shuffle, "随机播放", tint = MaterialTheme.colorScheme.primary)
                        }
                    }
                    // Previous and next are plain view model calls, and the song they pick is
                    // decided there.
                    IconButton(onClick = { viewModel.playPrevious() }) {
                        Icon(Icons.Default.SkipPrevious, "上一首", modifier = Modifier.size(36.dp))
                    }
                    FilledIconButton(
                        onClick = { viewModel.togglePlayPause() },
                        modifier = Modifier.size(64.dp),
                        shape = CircleShape
                    ) {
                        // While the song loads a ring is drawn around the button's icon.
                        if (isLoading) {
                            // The 56dp ring sits just inside the 64dp button and is drawn under
                            // the icon declared after it.
                            CircularProgressIndicator(
                                modifier = Modifier.size(56.dp), strokeWidth = 2.dp,
                                color = MaterialTheme.colorScheme.onPrimary
                            )
                        }
                        Icon(
                            if (isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
                            if (isPlaying) "暂停" else "播放",
                            modifier = Modifier.size(36.dp)
                        )
                    }
                    IconButton(onClick = { viewModel.playNext() }) {
                        Icon(Icons.Default.SkipNext, "下一首", modifier = Modifier.size(36.dp))
                    }
                    IconButton(onClick = onOpenQueue) {
                        Icon(Icons.AutoMirrored.Filled.QueueMusic, "播放队列")
                    }
                }
            }
        }
    }
}

// 毫秒 -> m:ss，例如 215000 -> 3:35
private fun formatTime(ms: Long): String {
    // Negative input counts as 0, and the division truncates: 59999 ms gives 59 s, shown as 0:59.
    val totalSeconds = ms.coerceAtLeast(0L) / 1000
    // Seconds are padded to two digits, and minutes never roll over into hours: 65 s gives 1:05,
    // and 3725 s gives 62:05.
    return "%d:%02d".format(totalSeconds / 60, totalSeconds % 60)
}
