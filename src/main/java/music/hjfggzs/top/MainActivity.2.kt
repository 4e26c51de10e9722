package music.hjfggzs.top

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import music.hjfggzs.top.data.SettingsManager
import music.hjfggzs.top.data.model.Song
import music.hjfggzs.top.data.model.VersionCheckData
import music.hjfggzs.top.ui.navigation.Screen

@Composable
fun MainApp() {
// Core State
var currentScreen by remember { mutableStateOf<Screen>(Screen.Home) }
val screenBackStack = remember { androidx.compose.runtime.snapshots.SnapshotStateList<Screen>() }
var showFullPlayer by remember { mutableStateOf(false) }
var showLyrics by remember { mutableStateOf(false) }
var showQualitySheet by remember { mutableStateOf(false) }
var showDownloadSheet by remember { mutableStateOf(false) }
var showAddToPlaylistSheet by remember { mutableStateOf(false) }
var showQueueSheet by remember { mutableStateOf(false) }
var showMoreSheet by remember { mutableStateOf(false) }
var forceUpdateData by remember { mutableStateOf<VersionCheckData?>(null) }
var isMVFullScreen by remember { mutableStateOf(false) }
val song by MusicController.currentSongFlow.collectAsState()
fun navigateTo(screen: Screen) {
// Navigating to the screen already shown pushes nothing, so back never lands on the same screen.
if (screen != currentScreen) {
screenBackStack.add(currentScreen)
currentScreen = screen
} }
// 有弹层打开或不在首页时拦截返回键，按顺序逐个关闭，最后回退页面栈
BackHandler(
enabled = showFullPlayer || showLyrics || showQualitySheet || showDownloadSheet || showAddToPlaylistSheet || showMoreSheet || currentScreen != Screen.Home
) {
// Each back press closes only the first open layer in this order, and only then pops a screen.
when {
showFullPlayer -> showFullPlayer = false
showLyrics -> showLyrics = false
showQualitySheet -> showQualitySheet = false
showDownloadSheet -> showDownloadSheet = false
showAddToPlaylistSheet -> showAddToPlaylistSheet = false
showMoreSheet -> showMoreSheet = false
currentScreen != Screen.Home -> {
if (screenBackStack.isNotEmpty()) {
currentScreen = screenBackStack.removeAt(screenBackStack.size - 1)
} else {
// With an empty stack, back falls to Home, which turns this handler off.
currentScreen = Screen.Home
}
} } } }
// 逐段比对版本号：仅当云端版本更高时才判定为有更新
private fun isRemoteVersionNewer(current: String, remote: String): Boolean {
// Segments that are not numbers count as 0, and missing segments count as 0 too, so "1.2" and
// "1.2.0" are equal, and "1.10" beats "1.9".
val c = current.split(".").map { it.toIntOrNull() ?: 0 }
val r = remote.split(".").map { it.toIntOrNull() ?: 0 }
val maxLen = maxOf(c.size, r.size)
for (i in 0 until maxLen) {
val cv = c.getOrElse(i) { 0 }
val rv = r.getOrElse(i) { 0 }
if (rv > cv)
return true
if (rv < cv)
return false }
// Equal versions return false, so the same version is never reported as an update.
return false }
private fun downloadSong(context: android.content.Context, song: Song, url: String, type: String) {
if (url.isBlank()) {
Toast.makeText(context, "下载地址为空", Toast.LENGTH_SHORT).show()
return }
val naming = SettingsManager(context).getDownloadNaming()
// 剔除非法字符，防止文件名包含非法字符导致下载失败
val safeName = song.name.replace(Regex("""[/\\:*?"<>|]"""), "_").ifBlank { "未知歌名" }
// 纯数字的歌手名视为歌手ID，按未知歌手处理
val isSafeArtistName = song.artist.toLongOrNull() == null
val safeArtist = if (!isSafeArtistName) "未知歌手" else song.artist.replace(Regex("""[/\\:*?"<>|]"""), "_").ifBlank { "未知歌手" }
val fileName = when (naming) {
1 -> "$safeName-$safeArtist" // 歌名+歌手
2 -> safeName // 仅歌名
else -> "$safeArtist-$safeName" } // 歌手 – 歌名
val ext = type.lowercase().ifBlank { "mp3" }
try {
val request = android.app.DownloadManager.Request(android.net.Uri.parse(url))
.setTitle(fileName)
.setDescription("飞鸟轻音正在下载")
// 下载时显示进度条，完成后保留提示
.setNotificationVisibility(android.app.DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
// 允许在计费网络（流量）和漫游下下载
.setAllowedOverMetered(true)
.setAllowedOverRoaming(true)
// If the public Music folder can't be used, the file goes to the app's own external Music folder
// instead.
try {
request.setDestinationInExternalPublicDir(
android.os.Environment.DIRECTORY_MUSIC,
"飞鸟轻音/$fileName.$ext"
)
} catch (e: Exception) {
request.setDestinationInExternalFilesDir(
context,
android.os.Environment.DIRECTORY_MUSIC,
"$fileName.$ext"
)
}
val dm = context.getSystemService(android.content.Context.DOWNLOAD_SERVICE) as android.app.DownloadManager
dm.enqueue(request)
Toast.makeText(context, "已开始下载：$fileName", Toast.LENGTH_SHORT).show()
} catch (e: Exception) {
// Any failure here, from parsing the URL to enqueueing, shows a toast instead of crashing.
Toast.makeText(context, "下载失败：${e.message}", Toast.LENGTH_SHORT).show()
} }
