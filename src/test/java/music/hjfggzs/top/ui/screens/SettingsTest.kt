/*
 * Checks that settings under the 我的 tab take effect in the running app: theme mode, default
 * quality, keeping cache, saving logs to a file or to a picked document tree, a custom background,
 * and clearing the cache. Each test opens a section with openSetting and taps rows by text. Where
 * a setting touches playback, the test starts a song straight through PlayerViewModel and waits
 * for loading to end. Results are read from the status bar's appearance, PlayerViewModel,
 * CacheManager, SettingsManager and files on disk.
 */
package music.hjfggzs.top.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.core.view.WindowCompat
import music.hjfggzs.top.LocalDocumentsProvider
import music.hjfggzs.top.MainActivity
import music.hjfggzs.top.StubServerRule
import music.hjfggzs.top.answerPick
import music.hjfggzs.top.data.SettingsManager
import music.hjfggzs.top.data.local.CacheManager
import music.hjfggzs.top.data.model.FavoriteItem
import music.hjfggzs.top.data.model.Song
import music.hjfggzs.top.openSetting
import music.hjfggzs.top.resetPlayer
import music.hjfggzs.top.shows
import music.hjfggzs.top.until
import music.hjfggzs.top.vm
import music.hjfggzs.top.viewmodel.PlayerViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.Media
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The settings below the 我的 tab as MainActivity shows them, against the stub server. A tall screen
 * keeps the bottom bar and mini player clear of the rows tapped.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1800dp")
class SettingsTest {
    @get:Rule(order = 0) val server = StubServerRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @After fun tearDown() = resetPlayer()

    /**
     * Idles after each tap so the setting is applied before the next step reads it.
     */
    private fun click(text: String) { rule.onNodeWithText(text).performClick(); rule.waitForIdle() }

    private fun play(id: Long, name: String): PlayerViewModel {
        val vm = rule.vm(PlayerViewModel::class.java)
        // Starts the song on the UI thread, then waits until it is current and no longer loading,
        // so that play's effects are in place before the checks.
        rule.runOnUiThread { vm.playSong(Song(rid = id, id = id, name = name, artist = "林夏")) }
        rule.until { vm.currentSong.value?.id == id && !vm.isLoading.value }
        return vm
    }

    /** FeiniaoMusicTheme asks for dark status bar icons only when its colours are the light ones. */
    private fun lightColours() = WindowCompat.getInsetsController(rule.activity.window, rule.activity.window.decorView)
        .isAppearanceLightStatusBars

    @Test fun themeModeSwitchesTheAppBetweenDarkAndLightColours() {
        rule.openSetting("外观")
        click("主题模式")
        click("深色")
        // Dark colours mean light status bar icons, so isAppearanceLightStatusBars turns false.
        rule.until { !lightColours() }
        click("主题模式")
        click("浅色")
        rule.until { lightColours() }
    }

    @Test fun defaultQualityPicksTheNextPlaysQuality() {
        rule.openSetting("播放设置")
        click("默认音质")
        click("无损 FLAC")
        // 无损 FLAC gives the next song a flac quality; 标准 128k gives it m4a.
        assertEquals("flac", play(1003, "星河").currentQuality.value?.type)
        click("默认音质")
        click("标准 128k")
        assertEquals("m4a", play(1001, "晨光").currentQuality.value?.type)
    }

    @Test fun keepCacheStoresPlayedAudioOnlyWhileOn() {
        rule.openSetting("实验性功能")
        // The first tap turns keeping on, so the played song is cached; the second turns it off,
        // and the count stays at 1.
        click("保持缓存")
        play(1002, "夏日的风")
        assertEquals(1, CacheManager.getCacheStats().audioCount)
        click("保持缓存")
        play(1003, "星河")
        assertEquals(1, CacheManager.getCacheStats().audioCount)
    }

    @Test fun saveLogsWritesTheDaysFileOnlyWhileOn() {
        // The log file is named log_ plus today's date as yyyy-MM-dd, in the logs folder of the
        // external files dir.
        val day = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        val log = File(File(rule.activity.getExternalFilesDir(null), "logs"), "log_$day.txt")
        rule.openSetting("实验性功能")
        click("保存日志")
        // The file exists as soon as logging is on, and a play makes it grow.
        assertTrue(log.exists())
        val atStart = log.length()
        play(1002, "夏日的风")
        assertTrue(log.length() > atStart)
        click("保存日志")
        val atOff = log.length()
        play(1003, "星河")
        // With logging off, a play adds nothing to the file.
        assertEquals(atOff, log.length())
        // On again, into a folder picked as 日志目录: a document tree, as a device's folder picker gives.
        click("保存日志")
        // Registers a local documents provider, so a tree Uri for a plain folder can be handed
        // back as the picked folder.
        LocalDocumentsProvider.register()
        val folder = File(rule.activity.cacheDir, "picked").apply { mkdirs() }
        click("日志目录")
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, rule.answerPick(LocalDocumentsProvider.treeUri(folder)).action)
        // The log is written into the picked folder under the same file name.
        val picked = File(folder, log.name)
        assertTrue(picked.exists())
        val atPick = picked.length()
        play(1001, "晨光")
        assertTrue(picked.length() > atPick)
    }

    @Test fun customBackgroundStoresThePickedImageUntilReset() {
        val image = Uri.fromFile(File(rule.activity.cacheDir, "bg.png").apply { writeBytes(Media.png("bg")) })
        rule.openSetting("外观")
        click("自定义背景")
        click("选择图片")
        // The background picker uses ACTION_OPEN_DOCUMENT, and the picked Uri is stored as its
        // string.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, rule.answerPick(image).action)
        rule.until { rule.shows("已设置") }
        assertEquals(image.toString(), SettingsManager(rule.activity).customBackgroundUri)
        click("恢复默认")
        rule.until { rule.shows("未设置") }
        // Resetting stores the empty string.
        assertEquals("", SettingsManager(rule.activity).customBackgroundUri)
    }

    @Test fun clearCacheEmptiesTheFiguresAndTheCachedSongsAndKeepsTheUsersLists() {
        SettingsManager(rule.activity).keepCache = true
        CacheManager.saveAudioMetadata(1005, Song(rid = 1005, id = 1005, name = "雨夜", artist = "林夏"))
        // 1 100 000 bytes shows as 1.0 MB: 1 100 000 / 1 048 576 ≈ 1.049, which is 1.0 at one
        // decimal.
        CacheManager.saveAudioFile(1005, "mp3", ByteArray(1_100_000))
        CacheManager.saveLyrics(1005, "[00:01.00]雨")
        CacheManager.saveFavorites(listOf(FavoriteItem(type = "song", itemId = 1005)))
        rule.openSetting("实验性功能")
        rule.onNodeWithText("音频 1 首 · 1.0 MB", substring = true).assertExists()
        click("清除缓存")
        rule.onNodeWithText("音频 0 首 · 0.0 MB", substring = true).assertExists()
        rule.onNodeWithText("缓存占用 0.0 MB").assertExists()
        // The cached-songs section lies further down, so the first scrollable container is
        // scrolled to it.
        rule.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToNode(hasText("已缓存歌曲"))
        rule.until { rule.shows("暂无缓存歌曲") }
        // Clearing removes cached lyrics but keeps the user's saved favourites.
        assertNull(CacheManager.loadLyrics(1005))
        assertEquals(1005L, CacheManager.loadFavorites()?.single()?.itemId)
    }
}
