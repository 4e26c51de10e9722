/*
 * Draws the home tab and every page reached from it without separate routes. The selection and
 * show-all flags held in HomeViewModel choose, in a fixed order, between an MV detail, a playlist
 * detail, three full lists and the main feed. Opening a detail sets the selection first and then
 * asks the view model to load its data, so the page appears at once, with the item's own fields as
 * placeholders. The back handler closes these pages in the same order.
 */
package music.hjfggzs.top.ui.screens

import android.view.SurfaceView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import music.hjfggzs.top.data.model.FavoriteItem
import music.hjfggzs.top.data.model.MVItem
import music.hjfggzs.top.data.model.Playlist
import music.hjfggzs.top.data.model.Song
import music.hjfggzs.top.viewmodel.HomeViewModel
import music.hjfggzs.top.viewmodel.LibraryViewModel
import music.hjfggzs.top.viewmodel.PlayerViewModel

/** 首页：搜索入口、推荐歌曲、热门歌单、热门MV；全部列表、歌单详情与MV播放在此页内切换 */
@Composable
fun HomeScreen(
    homeViewModel: HomeViewModel,
    playerVM: PlayerViewModel,
    libraryVM: LibraryViewModel,
    isMVFullScreen: Boolean,
    onMVFullScreenChange: (Boolean) -> Unit,
    onNavigateToSearch: () -> Unit,
) {
    // These three stay State holders because RecommendSection, PlaySongAction and PlaylistRow take
    // the holders themselves.
    val recommendSongs = homeViewModel.recommendSongs.collectAsState()
    val playlists = homeViewModel.playlists.collectAsState()
    val favorites = libraryVM.favorites.collectAsState()
    val mvs by homeViewModel.mvs.collectAsState()
    val isLoading by homeViewModel.isLoading.collectAsState()
    val loadingMore by homeViewModel.loadingMore.collectAsState()
    val showAllSongs by homeViewModel.showAllSongs.collectAsState()
    val showAllPlaylists by homeViewModel.showAllPlaylists.collectAsState()
    val showAllMVs by homeViewModel.showAllMVs.collectAsState()
    val selectedPlaylist by homeViewModel.selectedPlaylist.collectAsState()
    val selectedMV by homeViewModel.selectedMV.collectAsState()

    // Setting the selection switches the screen to PlaylistDetail at once. The detail request then
    // fills playlistDetailInfo and plDetailSongs.
    val onShowPlaylist: (Playlist) -> Unit = { homeViewModel.selectedPlaylist.value = it; homeViewModel.loadPlaylistDetail(it.id) }
    // MVs follow the same order: the MV page opens first, and its play URL arrives later through
    // mvDetail.
    val onShowMV: (MVItem) -> Unit = { homeViewModel.selectedMV.value = it; homeViewModel.loadMVDetail(it) }

    // 返回键先关闭全屏、详情或全部列表，再交给上层离开首页
    BackHandler(enabled = selectedMV != null || selectedPlaylist != null || showAllSongs || showAllPlaylists || showAllMVs) {
        when {
            // In full screen, the first back only leaves full screen, and a second back closes the
            // MV.
            selectedMV != null -> if (isMVFullScreen) onMVFullScreenChange(false) else homeViewModel.selectedMV.value = null
            selectedPlaylist != null -> homeViewModel.selectedPlaylist.value = null
            showAllSongs -> homeViewModel.showAllSongs.value = false
            showAllPlaylists -> homeViewModel.showAllPlaylists.value = false
            else -> homeViewModel.showAllMVs.value = false
        }
    }

    // Local copies of the delegated states allow smart casts to non-null in the when below.
    val mv = selectedMV
    val playlist = selectedPlaylist
    // The branch order matches the back handler, so back always closes the page that is on screen.
    when {
        mv != null -> MvDetail(mv, homeViewModel, isMVFullScreen, onMVFullScreenChange)
        playlist != null -> PlaylistDetail(playlist, homeViewModel, playerVM, libraryVM, favorites.value, loadingMore)
        showAllSongs -> ListPage("推荐歌曲", { homeViewModel.showAllSongs.value = false }) {
            val songs = recommendSongs.value
            items(songs.size, contentType = SongItemContentType(SongNoContentType, songs)) { i ->
                val song = songs[i]
                // PlaySongAction and ToggleFavoriteAction get the view models and the song, and
                // the recommend list goes in as its State holder.
                SongListItem(song, isSongFavorite(favorites.value, song), PlaySongAction(playerVM, song, recommendSongs), ToggleFavoriteAction(libraryVM, song))
            }
            // The tab numbers are 0 for songs, 1 for playlists, 2 for MVs and 3 for the playlist
            // detail, each paired with its own load-more call.
            loadMore(homeViewModel, 0, songs.size, loadingMore, homeViewModel::loadMoreSongs)
        }
        showAllPlaylists -> ListPage("热门歌单", { homeViewModel.showAllPlaylists.value = false }) {
            // Cards are laid out two per row: 5 playlists give rows of 2, 2 and 1, and SpaceEvenly
            // centres the single last card.
            val rows = playlists.value.chunked(2)
            items(rows.size, contentType = ItemContentTypeAt(NullContentType(), rows)) { i ->
                Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
                    rows[i].forEach { p -> PlaylistCardH(p, OpenPlaylistAction(p, onShowPlaylist)) }
                }
            }
            loadMore(homeViewModel, 1, playlists.value.size, loadingMore, homeViewModel::loadMorePlaylists)
        }
        showAllMVs -> ListPage("热门MV", { homeViewModel.showAllMVs.value = false }) {
            items(mvs.size, contentType = ItemContentTypeAt(NullContentType(), mvs)) { i ->
                val item = mvs[i]
                // clickable comes before padding, so the padded margin is part of the tap area.
                Row(Modifier.fillMaxWidth().clickable(onClick = OpenMvAction(item, onShowMV)).padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Thumbnails are 128dp wide at 16:9, cropped by CoverImage.
                    CoverImage(item.pic, Modifier.width(128.dp).aspectRatio(16f / 9f))
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text(item.name, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // Example: artist A with 12345 plays reads "A · 1.2万次播放".
                        Text("${item.artist} · ${formatCount(item.mvPlayCnt)}次播放", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1)
                    }
                }
            }
            loadMore(homeViewModel, 2, mvs.size, loadingMore, homeViewModel::loadMoreMVs)
        }
        else -> LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 140.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            item {
                // Background, then clickable, then padding: the ripple fills the rounded field,
                // and the inner padding sits inside it.
                Row(
                    Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = 16.dp)
                        .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(24.dp))
                        .clickable(onClick = onNavigateToSearch).padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(Icons.Default.Search, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
                    Spacer(Modifier.width(8.dp))
                    Text("搜索歌曲、歌手", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            // The linear bar is an extra item, shown only while isLoading is true.
            if (isLoading) item { LinearProgressIndicator(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) }
            item { ShowAllSongsHeader { homeViewModel.showAllSongs.value = true }(this) }
            item { RecommendSection(recommendSongs, favorites, playerVM, libraryVM) }
            item { SectionHeader("热门歌单", "▶") { homeViewModel.showAllPlaylists.value = true } }
            item { PlaylistRow(playlists, onShowPlaylist)(this) }
            item { MvSectionHeader { homeViewModel.showAllMVs.value = true } }
            item {
                // This is a plain scrolling Row, not a lazy list, so every MV card in mvs is
                // composed at once.
                Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    mvs.forEach { MvCard(it, onShowMV) }
                }
            }
        }
    }
}

/** 带返回栏的列表页（全部列表与歌单详情） */
@Composable
private fun ListPage(title: String, onBack: () -> Unit, content: LazyListScope.() -> Unit) {
    // Shared by the full lists and the playlist detail. onBack clears the flag or selection that
    // opened the page.
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") }
            Text(title, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // The caller's builder becomes the LazyColumn content as it is, so the caller adds its own
        // items and the loadMore tail.
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 140.dp), content = content)
    }
}

/** 列表末尾：开启自动翻页时滚到底自动加载，否则显示“加载更多”按钮 */
private fun LazyListScope.loadMore(homeViewModel: HomeViewModel, tab: Int, count: Int, loadingMore: Boolean, onLoadMore: () -> Unit) {
    // Example: with loadingMore true and 0 items, only the progress bar shows. With 20 items, both
    // the bar and the trigger or button appear.
    if (loadingMore) item { LinearProgressIndicator(Modifier.fillMaxWidth().padding(16.dp)) }
    if (count > 0) item {
        // The setting is read each time this item composes, so a change applies on the next pass.
        if (homeViewModel.isAutoPaginationEnabled()) LoadMoreTrigger(tab, count, true, loadingMore, onLoadMore)(this)
        else LoadMoreButton(onLoadMore)(this)
    }
}

/** 歌单详情：信息头与歌曲列表，点歌按本歌单排队播放 */
@Composable
private fun PlaylistDetail(playlist: Playlist, homeViewModel: HomeViewModel, playerVM: PlayerViewModel, libraryVM: LibraryViewModel, favorites: List<FavoriteItem>, loadingMore: Boolean) {
    val info by homeViewModel.playlistDetailInfo.collectAsState()
    val songs by homeViewModel.plDetailSongs.collectAsState()
    // The whole detail list becomes the queue, starting at the first song equal to the clicked
    // one.
    val onPlaySong: (Song) -> Unit = { playerVM.playSong(it, songs, songs.indexOf(it)) }
    ListPage(playlist.name, { homeViewModel.selectedPlaylist.value = null }) {
        item {
            Row(Modifier.padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Loaded detail fields win, and the playlist's own fields fill in until the detail
                // arrives.
                CoverImage(info?.img ?: playlist.img, Modifier.size(96.dp), borderRadius = 16)
                Spacer(Modifier.width(16.dp))
                Column {
                    Text(info?.userName ?: playlist.uname, style = MaterialTheme.typography.bodyMedium)
                    // The playlist's listencnt is text: "12345" becomes 1.2万, and non-numeric text
                    // counts as 0.
                    Text("${info?.totalSongs ?: playlist.totalSongs}首 · ${formatCount(info?.listencnt ?: (playlist.listencnt.toIntOrNull() ?: 0))}次播放", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    // The tag line is skipped when the tag is absent or empty.
                    info?.tag?.takeIf { it.isNotEmpty() }?.let { Text(it, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
                }
            }
        }
        items(songs.size, contentType = SongItemContentType(SongNoContentType, songs)) { i ->
            val song = songs[i]
            SongListItem(song, isSongFavorite(favorites, song), OpenSongAction(song, onPlaySong), ToggleFavoriteAction(libraryVM, song))
        }
        loadMore(homeViewModel, 3, songs.size, loadingMore, homeViewModel::loadMorePlaylistDetail)
    }
}

/** MV 详情：视频（可全屏，全屏时上层隐藏底栏与迷你播放器）与名称、歌手 */
@Composable
private fun MvDetail(mv: MVItem, homeViewModel: HomeViewModel, isMVFullScreen: Boolean, onMVFullScreenChange: (Boolean) -> Unit) {
    val detail by homeViewModel.mvDetail.collectAsState()
    // Stays empty until mvDetail holds a play URL.
    val url = detail?.playUrl.orEmpty()
    Column(Modifier.fillMaxSize()) {
        // In full screen the back row and the artist line are left out, so the video box can fill
        // the page.
        if (!isMVFullScreen) Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { homeViewModel.selectedMV.value = null }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") }
            Text(mv.name, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // In full screen the box fills the page; otherwise the black box keeps 16:9 at full width.
        Box((if (isMVFullScreen) Modifier.fillMaxSize() else Modifier.fillMaxWidth().aspectRatio(16f / 9f)).background(Color.Black)) {
            // The player is composed only once a URL exists.
            if (url.isNotEmpty()) MvSurface(url, Modifier.fillMaxSize())
            // The toggle sits over the bottom-end corner of the video, and the caller owns the
            // full-screen flag.
            IconButton(onClick = { onMVFullScreenChange(!isMVFullScreen) }, modifier = Modifier.align(Alignment.BottomEnd)) {
                Icon(if (isMVFullScreen) Icons.Default.FullscreenExit else Icons.Default.Fullscreen, if (isMVFullScreen) "退出全屏" else "全屏", tint = Color.White)
            }
        }
        // An empty artist from the detail falls back to the MV item's artist.
        if (!isMVFullScreen) Text(detail?.artist?.ifEmpty { null } ?: mv.artist, Modifier.padding(16.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** ExoPlayer 播放到 SurfaceView；离开时释放 */
@Composable
internal fun MvSurface(url: String, modifier: Modifier) {
    val context = LocalContext.current
    // A new ExoPlayer is built each time MvSurface enters composition and is kept across
    // recompositions.
    val player = remember { ExoPlayer.Builder(context).build() }
    // Leaving composition releases the player, so playback stops and its resources are freed.
    DisposableEffect(player) { onDispose { player.release() } }
    // A new URL replaces the media item and starts playback again; the same URL does not restart
    // it.
    LaunchedEffect(url) {
        player.setMediaItem(MediaItem.fromUri(url))
        player.prepare()
        player.play()
    }
    // factory runs once and hands a new SurfaceView to the player as its video output.
    AndroidView(factory = { SurfaceView(it).also(player::setVideoSurfaceView) }, modifier = modifier)
}

/** 与 RecommendSection 相同的收藏判断：rid 为正按 rid，否则按 id，只比对带歌曲数据的 "song" 收藏 */
internal fun isSongFavorite(favorites: List<FavoriteItem>, song: Song): Boolean =
    favorites.any { it.type == "song" && it.data != null && it.itemId == (song.rid.takeIf { r -> r > 0 } ?: song.id) }
