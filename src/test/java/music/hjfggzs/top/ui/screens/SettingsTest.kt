package music.hjfggzs.top.ui.screens

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.view.WindowCompat
import music.hjfggzs.top.MainActivity
import music.hjfggzs.top.StubServerRule
import music.hjfggzs.top.data.local.CacheManager
import music.hjfggzs.top.data.model.Song
import music.hjfggzs.top.openSetting
import music.hjfggzs.top.resetPlayer
import music.hjfggzs.top.until
import music.hjfggzs.top.vm
import music.hjfggzs.top.viewmodel.PlayerViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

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

    private fun click(text: String) { rule.onNodeWithText(text).performClick(); rule.waitForIdle() }

    private fun play(id: Long, name: String): PlayerViewModel {
        val vm = rule.vm(PlayerViewModel::class.java)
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
        rule.until { !lightColours() }
        click("主题模式")
        click("浅色")
        rule.until { lightColours() }
    }

    @Test fun defaultQualityPicksTheNextPlaysQuality() {
        rule.openSetting("播放设置")
        click("默认音质")
        click("无损 FLAC")
        assertEquals("flac", play(1003, "星河").currentQuality.value?.type)
        click("默认音质")
        click("标准 128k")
        assertEquals("m4a", play(1001, "晨光").currentQuality.value?.type)
    }

    @Test fun keepCacheStoresPlayedAudioOnlyWhileOn() {
        rule.openSetting("实验性功能")
        click("保持缓存")
        play(1002, "夏日的风")
        assertEquals(1, CacheManager.getCacheStats().audioCount)
        click("保持缓存")
        play(1003, "星河")
        assertEquals(1, CacheManager.getCacheStats().audioCount)
    }
}
