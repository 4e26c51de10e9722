package music.hjfggzs.top.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import music.hjfggzs.top.data.model.MVDetailResponse
import music.hjfggzs.top.data.repository.MusicRepository
import music.hjfggzs.top.viewmodel.LibraryViewModel
import music.hjfggzs.top.viewmodel.PlayerViewModel
import music.hjfggzs.top.viewmodel.SearchViewModel

/** 搜索页：输入框与建议、音源与分类标签、结果列表（加载更多）、搜索历史 */
@Composable
fun SearchScreen(
    searchVM: SearchViewModel,
    playerVM: PlayerViewModel,
    libraryVM: LibraryViewModel,
    onMVFullScreenChange: (Boolean) -> Unit,
    onExit: () -> Unit,
) {
    val query by searchVM.query.collectAsState()
    val suggestions by searchVM.suggestions.collectAsState()
    val suggestSong by searchVM.suggestSong.collectAsState()
    val history by searchVM.searchHistory.collectAsState()
    val selectedSource by searchVM.selectedSource.collectAsState()
    val songs by searchVM.searchResults.collectAsState()
    val playlists by searchVM.playlistResults.collectAsState()
    val mvs by searchVM.mvResults.collectAsState()
    val isSearching by searchVM.isSearching.collectAsState()
    val loadingMore by searchVM.loadingMore.collectAsState()
    val hasMore by searchVM.hasMore.collectAsState()
    val searchTab by searchVM.searchTab.collectAsState()
    val selectedMV by searchVM.selectedMV.collectAsState()
    val favorites by libraryVM.favorites.collectAsState()
    val scope = rememberCoroutineScope()
    val deletingItems = remember { mutableStateListOf<String>() }
    var historyExpanded by remember { HistoryExpandedState() }
    var mvFullScreen by remember { mutableStateOf(false) }

    // MV 详情按搜索关键词、页码与序号获取
    val mvDetail by produceState<MVDetailResponse?>(null, selectedMV) {
        value = selectedMV?.let { mv -> try { MusicRepository().getMVDetail(mv.searchKeyword, mv.searchPage, mv.index) } catch (_: Exception) { null } }
    }
    val setFullScreen = { full: Boolean -> mvFullScreen = full; onMVFullScreenChange(full) }
    // 返回键先退出全屏，再关闭 MV
    BackHandler(selectedMV != null) { if (mvFullScreen) setFullScreen(false) else searchVM.selectedMV.value = null }
    val mvUrl = mvDetail?.playUrl.orEmpty()

    Column(Modifier.fillMaxSize()) {
        if (!mvFullScreen) {
            Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onExit) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") }
                OutlinedTextField(
                    value = query,
                    onValueChange = searchVM::updateQuery,
                    modifier = Modifier.weight(1f),
                    placeholder = { Text("搜索歌曲、歌手") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = { searchVM.searchImmediately() })
                )
                IconButton(onClick = searchVM::searchImmediately) { Icon(Icons.Default.Search, "搜索") }
            }
            Row(Modifier.padding(horizontal = 16.dp)) {
                SearchViewModel.musicSources.forEach { source ->
                    FilterChip(
                        selected = source == selectedSource,
                        onClick = { searchVM.setMusicSource(source) },
                        label = { Text(SearchViewModel.shortSourceName(source)) },
                        modifier = Modifier.padding(end = 8.dp)
                    )
                }
            }
            TabRow(selectedTabIndex = searchTab) {
                listOf("歌曲", "歌单", "MV").forEachIndexed { i, title ->
                    Tab(selected = searchTab == i, onClick = { searchVM.setSearchTab(i) }, text = { Text(title) })
                }
            }
            if (isSearching) LinearProgressIndicator(Modifier.fillMaxWidth())
        }
        // MV 播放（全屏时上层隐藏底栏与迷你播放器）
        selectedMV?.let { mv ->
            Box((if (mvFullScreen) Modifier.fillMaxSize() else Modifier.fillMaxWidth().aspectRatio(16f / 9f)).background(Color.Black)) {
                if (mvUrl.isNotEmpty()) MvSurface(mvUrl, Modifier.fillMaxSize())
                Text(mv.name, color = Color.White, modifier = Modifier.align(Alignment.TopStart).padding(12.dp), maxLines = 1)
                Row(Modifier.align(Alignment.TopEnd)) {
                    IconButton(onClick = { setFullScreen(!mvFullScreen) }) {
                        Icon(if (mvFullScreen) Icons.Default.FullscreenExit else Icons.Default.Fullscreen, if (mvFullScreen) "退出全屏" else "全屏", tint = Color.White)
                    }
                    if (!mvFullScreen) IconButton(onClick = { searchVM.selectedMV.value = null }) { Icon(Icons.Default.Close, "关闭MV", tint = Color.White) }
                }
            }
        }
        // 底部留出迷你播放器的高度
        if (!mvFullScreen) LazyColumn(Modifier.weight(1f).padding(horizontal = 16.dp), contentPadding = PaddingValues(bottom = 80.dp)) {
            if (query.isEmpty()) {
                // 输入框为空：搜索历史
                if (history.isNotEmpty()) item {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("搜索历史", Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
                        if (history.size > 6) TextButton(onClick = { historyExpanded = !historyExpanded }) { Text(if (historyExpanded) "收起" else "展开") }
                        TextButton(onClick = searchVM::clearSearchHistory) { Text("清空") }
                    }
                }
                items(if (historyExpanded) history else history.take(6), key = { it }) { item ->
                    AnimatedVisibility(visible = item !in deletingItems) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Box(Modifier.weight(1f).clickable(onClick = OpenHistoryItemAction(item, searchVM::searchKeyword))) { HistoryItemText(item)() }
                            IconButton(onClick = RemoveHistoryItemAction(deletingItems, item, scope, searchVM::removeSearchKeyword)) { Icon(Icons.Default.Close, "删除$item") }
                        }
                    }
                }
            } else if (suggestions.isNotEmpty() || suggestSong != null) {
                // 输入中：建议歌曲与搜索建议
                suggestSong?.let { song -> item {
                    SongListItem(song, isSongFavorite(favorites, song), { playerVM.playSong(song) }, ToggleFavoriteAction(libraryVM, song))
                } }
                items(suggestions) { s ->
                    Text(s, Modifier.fillMaxWidth().clickable { searchVM.searchKeyword(s) }.padding(vertical = 12.dp), maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            } else {
                when (searchTab) {
                    0 -> itemsIndexed(songs) { i, song ->
                        SongListItem(song, isSongFavorite(favorites, song), { playerVM.playSong(song, songs, i) }, ToggleFavoriteAction(libraryVM, song))
                    }
                    1 -> items(playlists) { pl ->
                        Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                            CoverImage(pl.img, Modifier.size(56.dp))
                            Spacer(Modifier.width(12.dp))
                            Column(Modifier.weight(1f)) {
                                Text(pl.name, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                Text("${pl.uname} · ${formatCount(pl.listencnt.toIntOrNull() ?: 0)}次播放", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1)
                            }
                        }
                    }
                    else -> items(mvs) { mv ->
                        Row(Modifier.fillMaxWidth().clickable { searchVM.selectedMV.value = mv }.padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                            CoverImage(mv.pic, Modifier.width(112.dp).aspectRatio(16f / 9f))
                            Spacer(Modifier.width(12.dp))
                            Column(Modifier.weight(1f)) {
                                Text(mv.name, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                Text(mv.artist, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1)
                            }
                        }
                    }
                }
                val count = when (searchTab) { 0 -> songs.size; 1 -> playlists.size; else -> mvs.size }
                if (hasMore && count > 0) item {
                    if (searchVM.isAutoPaginationEnabled()) LoadMoreTrigger(searchTab, count, hasMore, loadingMore, searchVM::loadMore)(this)
                    else LoadMoreButton(searchVM::loadMore)(this)
                }
                if (loadingMore) item { LinearProgressIndicator(Modifier.fillMaxWidth().padding(16.dp)) }
            }
        }
    }
}
