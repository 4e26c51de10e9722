/*
 * Hosts the app's single Compose UI tree. The activity sets up shared singletons, then wraps
 * MainApp in a theme built from saved settings. MainApp keeps every navigation and overlay flag in
 * remembered state and switches the visible screen with AnimatedContent. Over that screen it
 * layers the mini player, the bottom bar, the full-screen player, several bottom sheets and a
 * blocking update dialog, all fed by the player, library and user view models. One back handler
 * closes these layers in a fixed order before it pops screens. Two top-level helpers compare
 * dotted version strings and hand a song download to the system DownloadManager.
 */
package music.hjfggzs.top

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.PlaylistAdd
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import kotlinx.coroutines.launch
import music.hjfggzs.top.data.SettingsManager
import music.hjfggzs.top.data.api.ApiClient
import music.hjfggzs.top.data.local.CacheManager
import music.hjfggzs.top.data.local.LogManager
import music.hjfggzs.top.data.model.Song
import music.hjfggzs.top.data.model.VersionCheckData
import music.hjfggzs.top.data.repository.MusicRepository
import music.hjfggzs.top.player.MusicPlayer
import music.hjfggzs.top.ui.navigation.BottomNavBar
import music.hjfggzs.top.ui.navigation.Screen
import music.hjfggzs.top.ui.player.FullScreenPlayer
import music.hjfggzs.top.ui.player.MiniPlayer
import music.hjfggzs.top.ui.screens.QueueSheet
import music.hjfggzs.top.ui.theme.FeiniaoMusicTheme
import music.hjfggzs.top.viewmodel.HomeViewModel
import music.hjfggzs.top.viewmodel.LibraryViewModel
import music.hjfggzs.top.viewmodel.PlayerViewModel
import music.hjfggzs.top.viewmodel.SearchViewModel
import music.hjfggzs.top.viewmodel.UserViewModel

/**
 * 启动入口：初始化只在这里初始化的单例，再用设置里的主题包住 MainApp。
 */
class MainActivity : ComponentActivity() {
        /**
         * Every init call runs before setContent, so the first composition already sees the API
         * client, cache, logger and player set up. onCreate runs again when the activity is
         * recreated, so these singletons must accept being initialized more than once.
         */
        override fun onCreate(savedInstanceState: Bundle?) {
                super.onCreate(savedInstanceState)
                // This instance only supplies the logging configuration. The theme below builds
                // its own SettingsManager, so it can be re-read without touching this one.
                val settings = SettingsManager(this)
                ApiClient.init(this)
                CacheManager.init(this)
                // The save flag and both folder forms, a path and a URI, are read once here. A
                // later change in settings does not reach the logger through this call until
                // onCreate runs again.
                LogManager.init(this, settings.saveLogs, settings.logFolder, settings.logFolderUri)
                // MusicPlayer.play does nothing before init; the application context keeps the
                // session from holding this activity.
                MusicPlayer.init(applicationContext)
                setContent {
                        // onThemeChanged bumps the version, and the theme settings are read again.
                        var themeVersion by remember { mutableIntStateOf(0) }
                        // remember is keyed on themeVersion, so each bump drops the old instance
                        // and the theme values below come from a freshly built SettingsManager.
                        // With an unchanged key, recompositions reuse the same instance and do not
                        // re-read settings.
                        val themeSettings = remember(themeVersion) { SettingsManager(this) }
                        // Accent, dynamic color, corner level and glass alpha are passed through
                        // unchanged. Only the dark flag is derived, from the stored theme mode.
                        FeiniaoMusicTheme(
                                darkTheme = when (themeSettings.themeMode) {
                                        // Any stored mode other than the light and dark constants,
                                        // including an unknown value, falls through to the system
                                        // dark-mode setting.
                                        SettingsManager.THEME_LIGHT -> false
                                        SettingsManager.THEME_DARK -> true
                                        else -> isSystemInDarkTheme()
                                },
                                accentIndex = themeSettings.accentTheme,
                                dynamicColor = themeSettings.dynamicColor,
                                cornerLevel = themeSettings.cornerLevel,
                                glassAlpha = themeSettings.glassAlpha,
                        ) {
                                // Settings screens reach this callback through MainApp. It changes
                                // the key of the remember above, which rebuilds the theme from
                                // saved values.
                                MainApp(onThemeChanged = { themeVersion++ })
                        }
                }
        }
}

/**
 * Owns all app-level UI state. It holds the current screen and back stack, the overlay flags and
 * the forced-update data. It renders the screen content, the bottom bar and the overlays from that
 * state, and it routes back presses through a single priority order. View models come from the
 * activity's ViewModelStoreOwner, so they outlive recomposition of this function.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainApp(
        onThemeChanged: () -> Unit = {}
) {
        val ctx           = LocalContext.current
        val scope         = rememberCoroutineScope()
        // AndroidViewModelFactory needs the Application, so the context's application context is
        // cast to it. This cast only holds while the context belongs to an Android application.
        val app           = ctx.applicationContext as Application
        // All of these viewModel calls resolve against the owner above this composition, here the
        // activity. Each one returns the same instance on every recomposition, and its state
        // survives configuration changes.
        val playerVM:  PlayerViewModel  = viewModel(factory = ViewModelProvider.AndroidViewModelFactory.getInstance(app))
        val homeVM:    HomeViewModel   = viewModel(factory = ViewModelProvider.AndroidViewModelFactory.getInstance(app))
        val searchVM:  SearchViewModel = viewModel(factory = ViewModelProvider.AndroidViewModelFactory.getInstance(app))
        val userVM:    UserViewModel   = viewModel(factory = ViewModelProvider.AndroidViewModelFactory.getInstance(app))
        val libraryVM: LibraryViewModel = viewModel()

        // ── 导航状态 ──────────────────────────────────────
        val currentScreenState    = remember { mutableStateOf<Screen>(Screen.Home) }
        // currentScreen delegates to currentScreenState. The state object itself is also handed to
        // the screen content, so screens can change the current screen directly without going
        // through navigateTo.
        var currentScreen         by currentScreenState
        // The back stack holds the screens the user left, newest last. navigateTo pushes onto it
        // and the back handler pops from its end. Entries are not deduplicated.
        val screenBackStack               = remember { mutableStateListOf<Screen>() }
        var showFullPlayer        by remember { mutableStateOf(false) }
        // Lyrics only show inside the full player. Every path that closes the player also resets
        // this flag, so the next open starts on the player view.
        var showLyrics            by remember { mutableStateOf(false) }  // 歌词视图状态
        var showQualitySheet      by remember { mutableStateOf(false) }
        var showDownloadSheet     by remember { mutableStateOf(false) }
        var showAddToPlaylistSheet by remember { mutableStateOf(false) }
        var showQueueSheet        by remember { mutableStateOf(false) }
        var showMoreSheet         by remember { mutableStateOf(false) }  // 底部菜单弹窗
        // A non-null value shows the update dialog and blocks the back key. Nothing in MainApp
        // resets it to null, so once set, the dialog stays for the life of this composition.
        var forceUpdateData       by remember { mutableStateOf<VersionCheckData?>(null) }
        // One repository instance is remembered per composition. It serves both the update check
        // and the share feature callback.
        val musicRepository = remember { MusicRepository() }

        // Pushes the current screen, then switches to the target. Example: from Home to Search,
        // the stack becomes [Home] and a later Back returns to Home.
        fun navigateTo(
                target: Screen
        ) {
                screenBackStack.add(currentScreen)
                currentScreen = target
        }

        // ── 播放全屏视频时隐藏底部导航 ─────────────────────
        val isMVFullScreenState = remember { mutableStateOf(false) }
        // When true, the mini player and bottom bar are hidden. The state object is passed to the
        // screen content so an MV player can set it, and the back handler clears it.
        var isMVFullScreen by isMVFullScreenState

        // The current song gates the full player's visibility, the lyrics request, sharing,
        // downloading and adding to a playlist. Each of those checks it for null.
        val song          by playerVM.currentSong.collectAsState()

        
        // 歌词打开请求：收到请求且有歌曲时打开全屏播放器并显示歌词
        val lyricsOpenRequest  by MusicPlayer.lyricsOpenRequest.collectAsState()
        
        // The effect restarts each time the request counter changes. A value of 0 never opens
        // anything, so the initial value is ignored. Example: the counter goes from 0 to 1 while a
        // song is loaded, and the player opens on lyrics. With no song loaded, that request is
        // dropped until the counter changes again.
        LaunchedEffect(lyricsOpenRequest) {
            if (lyricsOpenRequest > 0 && song != null) {
            showFullPlayer = true
            showLyrics = true
            }
        }
        
        // 检查更新
        LaunchedEffect(Unit) {
            // Runs once per composition of MainApp. Any exception, such as a network failure, is
            // swallowed, so the app stays usable and no dialog appears.
            try {
                // The current version is passed as a literal. The same literal is used in the
                // comparison below and as the dialog's fallback text.
                val response = musicRepository.checkUpdate("1.1.9")
                val data = response.data
                // All four conditions must hold. Example: code 200, forceUpdate true, latest
                // "1.2.0" against "1.1.9" gives true. If forceUpdate is false, no dialog appears
                // even when the remote version is newer.
                val hasUpdate = response.code == 200 &&
                        data != null &&
                        data.forceUpdate &&
                        isRemoteVersionNewer(
                                current = "1.1.9",
                                remote = data.latestVersion
                        )
                // Setting the state shows the dialog and enables the back-blocking handler on the
                // next composition.
                if (hasUpdate) forceUpdateData = data
            } catch (_: Exception) {
                // 检查失败不阻断app正常使用
            }
        }
        // isLoggedIn is kept as a State object rather than delegated, so the screen content
        // receives the live state instead of a snapshot value.
        val isLoggedIn         = userVM.isLoggedIn.collectAsState()
        // The quality list and the current quality drive both the playback-quality sheet and the
        // download sheet.
        val qualities          by playerVM.availableQualities.collectAsState()
        val currentQuality     by playerVM.currentQuality.collectAsState()
        val myPlaylists        by libraryVM.myPlaylists.collectAsState()
        // 自定义背景图与模糊半径：设置页改动后调用 onThemeChanged，这里随之从设置重新读取
        var backgroundVersion  by remember { mutableIntStateOf(0) }
        // The manager is remembered once. Fresh values come from the two keyed remember calls
        // below, which re-read their properties whenever backgroundVersion changes.
        val settingsManager    = remember { SettingsManager(ctx) }
        // An empty string means no custom background is set. It decides both whether the image is
        // drawn and whether the Scaffold is transparent.
        val customBackgroundUri  = remember(backgroundVersion) { settingsManager.customBackgroundUri }
        val backgroundBlurRadius = remember(backgroundVersion) { settingsManager.backgroundBlurRadius }

        // 有可关闭的弹层或可返回的页面时拦截返回键
        // 先关闭打开的 Sheet / 播放器，再处理页面返回
        val anySheetOpen = showQueueSheet || showQualitySheet || showDownloadSheet ||
                showAddToPlaylistSheet || showFullPlayer || isMVFullScreen
        // Enabled only while there is something to close or a screen to leave; otherwise the
        // system handles Back. Each press runs just the first matching branch, so with the queue
        // sheet over the full player, the first press closes the queue and the second closes the
        // player. While the update dialog is shown, the empty handler composed later takes
        // precedence and swallows Back.
        BackHandler(enabled = anySheetOpen || currentScreen != Screen.Home || screenBackStack.isNotEmpty()) {
                when {
                        showQueueSheet -> showQueueSheet = false
                        showQualitySheet -> showQualitySheet = false
                        showDownloadSheet -> showDownloadSheet = false
                        showAddToPlaylistSheet -> showAddToPlaylistSheet = false
                        showFullPlayer -> { showFullPlayer = false; showLyrics = false }
                        isMVFullScreen -> isMVFullScreen = false
                        // Pops the newest entry and shows it, so repeated presses walk back
                        // through the navigation history in order.
                        screenBackStack.isNotEmpty() -> currentScreen = screenBackStack.removeAt(screenBackStack.lastIndex)
                        // Reached only when the stack is empty but a non-Home screen is showing,
                        // for example one set directly through the shared screen state. Back then
                        // lands on Home.
                        currentScreen != Screen.Home -> currentScreen = Screen.Home
                }
        }

        // 强制更新时拦截返回键，对话框无法被关闭
        BackHandler(enabled = forceUpdateData != null) { }

        // ── 全局布局 ──────────────────────────────────────
        Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {

                // ── 自定义背景图（带模糊），铺在内容之后 ──
                if (customBackgroundUri.isNotEmpty()) {
                        // Drawn first inside the Box, so the Scaffold and every overlay paint
                        // above it. Modifier.blur only takes effect on Android 12 and later; on
                        // earlier versions the image shows unblurred.
                        AsyncImage(
                                model = customBackgroundUri,
                                contentDescription = null,
                                modifier = Modifier.fillMaxSize().blur(backgroundBlurRadius.dp),
                                contentScale = ContentScale.Crop,
                        )
                }

                // The container is transparent when a custom background is set. Without that, the
                // Scaffold's own background color would hide the image behind it.
                Scaffold(
                        modifier = Modifier.fillMaxSize(),
                        containerColor = if (customBackgroundUri.isNotEmpty()) Color.Transparent else MaterialTheme.colorScheme.background,
                ) { padding ->
                        Box(Modifier.fillMaxSize().padding(padding)) {

                                // Entering content starts 8% of its height below its place, and
                                // leaving content ends 8% above. Example: for content 2000 px
                                // tall, both move 160 px. The fade-in waits 80 ms and ends at 360
                                // ms, just before the 380 ms slide ends.
                                AnimatedContent(
                                        targetState = currentScreen,
                                        transitionSpec = {
                                                // 进入：从下向上轻推 + 淡入
                                                // 退出：向上轻推淡出
                                                slideInVertically(
                                                            initialOffsetY = { (it * 0.08f).toInt() },
                                                            animationSpec = tween(380, easing = FastOutSlowInEasing)
                                                    ) + fadeIn(animationSpec = tween(280, delayMillis = 80)) togetherWith
                                                slideOutVertically(
                                                            targetOffsetY = { -(it * 0.08f).toInt() },
                                                            animationSpec = tween(300, easing = FastOutLinearInEasing)
                                                    ) + fadeOut(animationSpec = tween(200))
                                        },
                                        label = "screen",
                                ) { screen ->
                                        // The content switches on the lambda's screen, not
                                        // currentScreen. During a transition the outgoing content
                                        // keeps rendering its own screen.
                                        MainAppScreenContent(
                                                homeVM, playerVM, libraryVM, searchVM, userVM, { backgroundVersion++; onThemeChanged() },
                                                isMVFullScreenState, screenBackStack, currentScreenState, isLoggedIn,
                                        )(this, screen)
                                }
                        }
                }

                // ── MiniPlayer 普通播放器 ──
                // 播放MV全屏时隐藏迷你播放器和底部导航栏
                if (!isMVFullScreen) {
                        // Aligned to the bottom of the outer Box and drawn over the Scaffold
                        // content, so the mini player sits directly above the navigation bar.
                        Column(
                                modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                        ) {
                                // Tapping the mini player only sets the flag. The full player
                                // itself appears only while a song is loaded.
                                MiniPlayer(
                                        playerVM       = playerVM,
                                        onOpenFullPlayer = { showFullPlayer = true },
                                )

                                // 搜索页隐藏导航栏，其他页显示
                                if (currentScreen != Screen.Search) {
                                        // Tab taps go through navigateTo, so each switch pushes
                                        // the previous screen onto the back stack and Back
                                        // retraces the tabs.
                                        BottomNavBar(
                                                currentScreen   = currentScreen,
                                                onNavigateTo    = { target -> navigateTo(target) },
                                        )
                                }
                        }
                }

                // ── 全屏播放器覆盖层 ──────────────────────
                AnimatedVisibility(
                        visible = showFullPlayer && song != null,
                        enter  = fadeIn() + slideInVertically(initialOffsetY = { it }),
                        exit   = fadeOut() + slideOutVertically(targetOffsetY = { it }),
                ) {
                        // The player only raises flags here; the sheets it opens are drawn later
                        // in this Box, so they appear above it. onAddToPlaylist starts loading the
                        // user's playlists before it shows the sheet, so the list can refresh
                        // while the sheet opens.
                        FullScreenPlayer(
                                viewModel           = playerVM,
                                libraryViewModel   = libraryVM,
                                showLyrics         = showLyrics,
                                onToggleLyrics     = { showLyrics = !showLyrics },
                                onClose            = {
                                        showFullPlayer = false
                                        showLyrics = false
                                },
                                onShowQualityPicker = { showQualitySheet = true },
                                onDownload         = { showDownloadSheet = true },
                                onAddToPlaylist    = {
                                        libraryVM.loadMyPlaylists()
                                        showAddToPlaylistSheet = true
                                },
                                onOpenQueue        = { showQueueSheet = true },
                                onOpenMore         = { showMoreSheet = true },
                        )
                }

                // ── 播放队列 BottomSheet ──────────────────
                if (showQueueSheet) {
                        // The queue sheet is composed only while its flag is set, and dismissing
                        // it clears that flag.
                        QueueSheet(
                                playerVM  = playerVM,
                                onDismiss = { showQueueSheet = false },
                        )
                }

                // ── 更多菜单 BottomSheet ──────────────────
                if (showMoreSheet) {
                        // This menu reuses the download and add-to-playlist sheets instead of
                        // acting itself. Each row first closes this sheet, then raises the flag of
                        // the target sheet.
                        ModalBottomSheet(
                                onDismissRequest = { showMoreSheet = false },
                                tonalElevation = 4.dp,
                        ) {
                                Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
                                        Text(
                                                "更多选项",
                                                style = MaterialTheme.typography.titleLarge,
                                                modifier = Modifier.padding(bottom = 12.dp),
                                        )

                                        // 下载歌曲
                                        Row(
                                                modifier = Modifier
                                                        .fillMaxWidth()
                                                        .clickable {
                                                                // The menu closes before the download sheet opens,
                                                                // so the two sheets are never shown together.
                                                                showMoreSheet = false
                                                                showDownloadSheet = true
                                                        }
                                                        .padding(vertical = 16.dp),
                                                verticalAlignment = Alignment.CenterVertically,
                                        ) {
                                                Icon(
                                                        Icons.Default.Download, contentDescription = null,
                                                        tint = MaterialTheme.colorScheme.onSurfaceVariant
                                                )
                                                Spacer(Modifier.width(16.dp))
                                                Text("下载歌曲", style = MaterialTheme.typography.titleMedium)
                                        }

                                        // 添加到歌单
                                        Row(
                                                modifier = Modifier
                                                        .fillMaxWidth()
                                                        .clickable {
                                                                showMoreSheet = false
                                                                // Playlists are requested before the sheet opens,
                                                                // the same order the full player uses.
                                                                libraryVM.loadMyPlaylists()
                                                                showAddToPlaylistSheet = true
                                                        }
                                                        .padding(vertical = 16.dp),
                                                verticalAlignment = Alignment.CenterVertically,
                                        ) {
                                                Icon(
                                                        Icons.Filled.PlaylistAdd, contentDescription = null,
                                                        tint = MaterialTheme.colorScheme.onSurfaceVariant
                                                )
                                                Spacer(Modifier.width(16.dp))
                                                Text("添加到歌单", style = MaterialTheme.typography.titleMedium)
                                        }

                                        // 分享
                                        Row(
                                                modifier = Modifier
                                                        .fillMaxWidth()
                                                        .clickable {
                                                                showMoreSheet = false
                                                                // The delegated song is copied into a local value so
                                                                // it can be null-checked and smart-cast. The text
                                                                // then uses that song even if the state changes
                                                                // afterward.
                                                                val currentSong = song
                                                                if (currentSong != null) {
                                                                        // The text holds the song name, the artist, and a
                                                                        // fixed closing line.
                                                                        val shareContent = "🎵 ${currentSong.name}\n🎤 ${currentSong.artist}\n\n分享自 Melodia"
                                                                        // startActivity can throw, for example when no
                                                                        // activity can take the intent. Only that failure
                                                                        // path reaches the repository callback below.
                                                                        try {
                                                                                val intent = Intent(Intent.ACTION_SEND).apply {
                                                                                        type = "text/plain"
                                                                                        putExtra(Intent.EXTRA_TEXT, shareContent)
                                                                                }
                                                                                // A chooser is always shown, so the user picks the
                                                                                // target app each time rather than a saved default.
                                                                                ctx.startActivity(Intent.createChooser(intent, "分享歌曲"))
                                                                        } catch (e: Exception) {
                                                                                // The report runs in the composition's coroutine
                                                                                // scope. It is cancelled if MainApp leaves
                                                                                // composition before the call finishes.
                                                                                scope.launch {
                                                                                        musicRepository.reportFeatureCallback(
                                                                                                "share_copy",
                                                                                                "textServiceType",
                                                                                                "textService",
                                                                                                currentSong.id,
                                                                                                0
                                                                                        )
                                                                                }
                                                                        }
                                                                }
                                                        }
                                                        .padding(vertical = 16.dp),
                                                verticalAlignment = Alignment.CenterVertically,
                                        ) {
                                                Icon(
                                                        Icons.Default.Share, contentDescription = null,
                                                        tint = MaterialTheme.colorScheme.onSurfaceVariant
                                                )
                                                Spacer(Modifier.width(16.dp))
                                                Text("分享", style = MaterialTheme.typography.titleMedium)
                                        }

                                        Spacer(Modifier.height(24.dp))
                                }
                        }
                }

                // ── 音质选择 BottomSheet ──────────────────
                if (showQualitySheet) {
                        // Picking a row here changes playback quality through the player view
                        // model. The sheet below, built from the same list, downloads instead.
                        ModalBottomSheet(
                                onDismissRequest = { showQualitySheet = false },
                                tonalElevation = 4.dp,
                        ) {
                                Column(modifier = Modifier.padding(16.dp)) {
                                        Text(
                                                "选择音质",
                                                style = MaterialTheme.typography.titleLarge,
                                                modifier = Modifier.padding(bottom = 16.dp),
                                        )
                                        // One row per available quality. An empty list shows only
                                        // the title and the bottom spacer.
                                        qualities.forEach { quality ->
                                                val isCurrentQuality = currentQuality?.let {
                                                        // The current quality matches a row only when url,
                                                        // type and label all agree. Two entries that differ
                                                        // only in size would both be highlighted.
                                                        it.url == quality.url && it.type == quality.type && it.ts == quality.ts
                                                } ?: false
                                                val qualityContainerColor = if (isCurrentQuality) {
                                                        MaterialTheme.colorScheme.surface.copy(alpha = 0.62f)
                                                } else {
                                                        Color.Transparent
                                                }
                                                val qualityBorderColor = if (isCurrentQuality) {
                                                        MaterialTheme.colorScheme.onSurface.copy(alpha = 0.32f)
                                                } else {
                                                        MaterialTheme.colorScheme.onSurface.copy(alpha = 0.16f)
                                                }
                                                // The toast names the chosen label as soon as the
                                                // switch is requested. It does not wait for the
                                                // player to confirm the switch.
                                                Surface(
                                                        onClick = { 
                                                                playerVM.switchQuality(quality)
                                                                // 显示切换成功提示
                                                                android.widget.Toast.makeText(
                                                                        ctx, 
                                                                        "已切换到${quality.ts}",
                                                                        android.widget.Toast.LENGTH_SHORT
                                                                ).show()
                                                                showQualitySheet = false 
                                                        },
                                                        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                                                        shape = MaterialTheme.shapes.medium,
                                                        color = qualityContainerColor,
                                                        border = BorderStroke(1.dp, qualityBorderColor),
                                                ) {
                                                        Row(
                                                                modifier = Modifier.padding(16.dp),
                                                                verticalAlignment = Alignment.CenterVertically,
                                                        ) {
                                                                Column(modifier = Modifier.weight(1f)) {
                                                                        Text(
                                                                                quality.ts,
                                                                                style = MaterialTheme.typography.titleMedium,
                                                                                color = if (isCurrentQuality)
                                                                                        MaterialTheme.colorScheme.onSurface
                                                                                else MaterialTheme.colorScheme.onSurface
                                                                        )
                                                                        // For example, size "25.3MB" with type "flac" shows
                                                                        // "25.3MB · FLAC".
                                                                        Text(
                                                                                quality.size + " \u00b7 " + quality.type.uppercase(),
                                                                                style = MaterialTheme.typography.bodySmall,
                                                                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                                                        )
                                                                }
                                                                // The check mark uses the same match as the
                                                                // highlight, so it can appear on more than one row.
                                                                if (isCurrentQuality)
                                                                        Text("✓", color = MaterialTheme.colorScheme.onSurface)
                                                        }
                                                }
                                        }
                                        Spacer(Modifier.height(32.dp))
                                }
                        }
                }

                // ── 下载音质选择 BottomSheet ──────────────
                if (showDownloadSheet) {
                        // The list and highlight match the quality sheet, with no check mark, and
                        // it shows the playback quality next to the download options.
                        ModalBottomSheet(
                                onDismissRequest = { showDownloadSheet = false },
                                tonalElevation = 4.dp,
                        ) {
                                Column(modifier = Modifier.padding(16.dp)) {
                                        Text(
                                                "选择下载音质",
                                                style = MaterialTheme.typography.titleLarge,
                                                modifier = Modifier.padding(bottom = 16.dp),
                                        )
                                        // Every available quality is offered for download,
                                        // including ones different from the quality now playing.
                                        qualities.forEach { quality ->
                                                val isCurrentQuality = currentQuality?.let {
                                                        it.url == quality.url && it.type == quality.type && it.ts == quality.ts
                                                } ?: false
                                                val downloadQualityContainerColor = if (isCurrentQuality) {
                                                        MaterialTheme.colorScheme.surface.copy(alpha = 0.62f)
                                                } else {
                                                        Color.Transparent
                                                }
                                                val downloadQualityBorderColor = if (isCurrentQuality) {
                                                        MaterialTheme.colorScheme.onSurface.copy(alpha = 0.32f)
                                                } else {
                                                        MaterialTheme.colorScheme.onSurface.copy(alpha = 0.16f)
                                                }
                                                // The row's own url and type are passed, so the
                                                // download is the chosen quality rather than the one
                                                // playing. With no current song, nothing is
                                                // downloaded and the sheet just closes.
                                                Surface(
                                                        onClick = {
                                                                val currentSong = song
                                                                if (currentSong != null) {
                                                                        // The sheet closes as soon as the download is
                                                                        // started, not when it ends. Start and failure
                                                                        // are reported only through the toasts.
                                                                        downloadSong(ctx, currentSong, quality.url, quality.type)
                                                                }
                                                                showDownloadSheet = false
                                                        },
                                                        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                                                        shape = MaterialTheme.shapes.medium,
                                                        color = downloadQualityContainerColor,
                                                        border = BorderStroke(1.dp, downloadQualityBorderColor),
                                                ) {
                                                        Row(
                                                                modifier = Modifier.padding(16.dp),
                                                                verticalAlignment = Alignment.CenterVertically,
                                                        ) {
                                                                Column(modifier = Modifier.weight(1f)) {
                                                                        Text(
                                                                                quality.ts,
                                                                                style = MaterialTheme.typography.titleMedium,
                                                                                color = if (isCurrentQuality)
                                                                                        MaterialTheme.colorScheme.onSurface
                                                                                else MaterialTheme.colorScheme.onSurface
                                                                        )
                                                                        Text(
                                                                                quality.size + " \u00b7 " + quality.type.uppercase(),
                                                                                style = MaterialTheme.typography.bodySmall,
                                                                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                                                        )
                                                                }
                                                        }
                                                }
                                        }
                                        Spacer(Modifier.height(32.dp))
                                }
                        }
                }

                // ── 添加到歌单 BottomSheet ────────────────
                if (showAddToPlaylistSheet) {
                        ModalBottomSheet(
                                onDismissRequest = { showAddToPlaylistSheet = false },
                                tonalElevation = 4.dp,
                        ) {
                                Column(modifier = Modifier.padding(16.dp)) {
                                        Text(
                                                "添加到歌单",
                                                style = MaterialTheme.typography.titleLarge,
                                                modifier = Modifier.padding(bottom = 16.dp),
                                        )
                                        // With no playlists yet, a hint replaces the list. That
                                        // also covers the moment before loadMyPlaylists has filled
                                        // it.
                                        if (myPlaylists.isEmpty()) {
                                                Box(
                                                        modifier = Modifier.fillMaxWidth().padding(32.dp),
                                                        contentAlignment = Alignment.Center,
                                                ) {
                                                        Text(
                                                                "暂无歌单，请先在歌单库新建",
                                                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                                        )
                                                }
                                        } else {
                                                // Each row shows the playlist name and a line built
                                                // from its song count and visibility. Example: 12
                                                // songs in a public list show "12 首 • 公开".
                                                myPlaylists.forEach { playlist ->
                                                        Surface(
                                                                onClick = {
                                                                        val currentSong = song
                                                                        if (currentSong != null) {
                                                                                // Adds the song to the playlist by its id. The sheet closes
                                                                                // on any row tap, even when no song is loaded.
                                                                                libraryVM.addToPlaylist(playlist.id, currentSong)
                                                                        }
                                                                        showAddToPlaylistSheet = false
                                                                },
                                                                modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                                                                shape = MaterialTheme.shapes.medium,
                                                        ) {
                                                                Row(
                                                                        modifier = Modifier.padding(16.dp),
                                                                        verticalAlignment = Alignment.CenterVertically,
                                                                ) {
                                                                        Column(modifier = Modifier.weight(1f)) {
                                                                                Text(
                                                                                        playlist.name,
                                                                                        style = MaterialTheme.typography.titleMedium,
                                                                                )
                                                                                Text(
                                                                                        "${playlist.songs.size} 首 • ${if (playlist.isPublic) "公开" else "私有"}",
                                                                                        style = MaterialTheme.typography.bodySmall,
                                                                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                                                                )
                                                                        }
                                                                }
                                                        }
                                                }
                                        }
                                        Spacer(Modifier.height(32.dp))
                                }
                        }
                }

                // The dialog has an empty dismiss handler and no dismiss button, so outside taps
                // do nothing. Together with the blocking back handler, the only action left is the
                // update button.
                forceUpdateData?.let { data ->
                        AlertDialog(
                                onDismissRequest = {},
                                title = { Text("发现新版本") },
                                text = {
                                        Column {
                                                // A blank current version from the server falls back
                                                // to the same literal sent in the check.
                                                Text(
                                                        text = "当前版本：" + data.currentVersion.ifBlank {
                                                                "1.1.9"
                                                        },
                                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                                )
                                                Spacer(Modifier.height(4.dp))
                                                Text(
                                                        text = "最新版本：" + data.latestVersion,
                                                        color = MaterialTheme.colorScheme.primary,
                                                )
                                                Spacer(Modifier.height(16.dp))
                                                Text("更新内容", style = MaterialTheme.typography.titleSmall)
                                                Spacer(Modifier.height(8.dp))
                                                // Blank release notes are replaced by a fixed prompt
                                                // asking the user to update.
                                                Text(
                                                        text = data.updateContent.ifBlank { "请更新到最新版本后继续使用。" },
                                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                                )
                                        }
                                },
                                confirmButton = {
                                        Button(
                                                onClick = {
                                                        ctx.startActivity(
                                                                Intent(Intent.ACTION_VIEW, Uri.parse("https://music.example/#/app/install"))
                                                        )
                                                },
                                                modifier = Modifier.fillMaxWidth(),
                                        ) {
                                                // The button opens the install page with an
                                                // ACTION_VIEW intent. The dialog stays up afterward,
                                                // because the click never clears forceUpdateData.
                                                Text("点击前往更新APP", style = MaterialTheme.typography.titleSmall)
                                        }
                                },
                                dismissButton = {},
                        )
                }
        }
}
// 逐段比对版本号：仅当云端版本更高时才判定为有更新
internal fun isRemoteVersionNewer(current: String, remote: String): Boolean {
// Each dot-separated segment parses as an integer, and a non-numeric segment counts as 0. Example:
// "1.2.0-beta" becomes [1, 2, 0].
val c = current.split(".").map { it.toIntOrNull() ?: 0 }
val r = remote.split(".").map { it.toIntOrNull() ?: 0 }
// The shorter list is padded with zeros, so "1.1" and "1.1.0" compare equal and give false.
val maxLen = maxOf(c.size, r.size)
// Segments compare as numbers from left to right, and the first difference decides. Example:
// remote "1.10" against current "1.9" gives true, because 10 > 9, even though the text sorts
// lower.
for (i in 0 until maxLen) {
val cv = c.getOrElse(i) { 0 }
val rv = r.getOrElse(i) { 0 }
if (rv > cv)
return true
if (rv < cv)
return false }
// Equal versions, or any remote version that is not higher, report no update.
return false }
/**
 * Builds a file name from the song and the saved naming setting, then queues the URL with the
 * system DownloadManager. It returns once the request is queued. A toast reports the start or the
 * failure, and the download itself runs in the system service, outside the app.
 */
internal fun downloadSong(context: android.content.Context, song: Song, url: String, type: String) {
// A blank URL stops before any request is built, with its own toast.
if (url.isBlank()) {
Toast.makeText(context, "下载地址为空", Toast.LENGTH_SHORT).show()
return }
// The naming setting picks one of three file-name layouts; any value other than 1 or 2 uses artist
// first.
val naming = SettingsManager(context).downloadNaming
// 剔除非法字符，防止文件名包含非法字符导致下载失败
val safeName = song.name.replace(Regex("""[/\\:*?"<>|]"""), "_").ifBlank { "未知歌名" }
// 纯数字的歌手名视为歌手ID，按未知歌手处理
val isSafeArtistName = song.artist.toLongOrNull() == null
// An artist name made only of digits, such as "12345", becomes the unknown-artist placeholder.
// Otherwise the same character replacement applies, so "A/B" becomes "A_B".
val safeArtist = if (!isSafeArtistName) "未知歌手" else song.artist.replace(Regex("""[/\\:*?"<>|]"""), "_").ifBlank { "未知歌手" }
// Example: name "Song" and artist "Band" give "Song-Band" for setting 1, "Song" for setting 2 and
// "Band-Song" otherwise.
val fileName = when (naming) {
1 -> "$safeName-$safeArtist" // 歌名+歌手
2 -> safeName // 仅歌名
else -> "$safeArtist-$safeName" } // 歌手 – 歌名
// The extension comes from the quality type in lowercase, so "FLAC" becomes "flac". A blank type
// falls back to mp3.
val ext = type.lowercase().ifBlank { "mp3" }
// The outer try also covers the Request constructor, which throws IllegalArgumentException for
// URLs that are not http or https. That failure ends in the failure toast.
try {
// The file name is also used as the notification title.
val request = android.app.DownloadManager.Request(android.net.Uri.parse(url))
.setTitle(fileName)
.setDescription("飞鸟轻音正在下载")
// 下载时显示进度条，完成后保留提示
.setNotificationVisibility(android.app.DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
// 允许在计费网络（流量）和漫游下下载
.setAllowedOverMetered(true)
.setAllowedOverRoaming(true)
// The public Music directory gets a subfolder. If it cannot be used and the call throws, the file
// goes to the app's own external Music directory with no subfolder.
try {
request.setDestinationInExternalPublicDir(
android.os.Environment.DIRECTORY_MUSIC,
"飞鸟轻音/$fileName.$ext"
)
} catch (e: Exception) {
// Files in the app-specific external directory are removed when the app is uninstalled.
request.setDestinationInExternalFilesDir(
context,
android.os.Environment.DIRECTORY_MUSIC,
"$fileName.$ext"
)
}
// The system download service is looked up on every call; nothing here holds on to it.
val dm = context.getSystemService(android.content.Context.DOWNLOAD_SERVICE) as android.app.DownloadManager
// The download ID returned by enqueue is not kept, so this code cannot track or cancel the
// download later.
dm.enqueue(request)
// The toast confirms only that the request was queued, not that the file finished downloading.
Toast.makeText(context, "已开始下载：$fileName", Toast.LENGTH_SHORT).show()
} catch (e: Exception) {
// Any exception from building or queuing the request ends here, and its message is shown in the
// toast.
Toast.makeText(context, "下载失败：${e.message}", Toast.LENGTH_SHORT).show()
} }
