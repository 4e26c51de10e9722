package music.hjfggzs.top

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.media3.common.Player
import androidx.test.core.app.ApplicationProvider
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import music.hjfggzs.top.data.SettingsManager
import music.hjfggzs.top.data.model.Song
import music.hjfggzs.top.player.MusicPlayer
import music.hjfggzs.top.player.NotificationReceiver
import music.hjfggzs.top.viewmodel.PlayerViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

typealias AppRule = AndroidComposeTestRule<*, MainActivity>

/** Songs of the stub's catalogue. */
val stubSongs = listOf(
    Song(id = 1001, name = "晨光", artist = "林夏"),
    Song(id = 1002, name = "夏日的风", artist = "林夏"),
    Song(id = 1003, name = "星河", artist = "林夏"),
)

/** Runs the main looper's fake clock until [cond] holds. */
fun AppRule.until(cond: () -> Boolean) = waitUntil(20_000) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); cond()
}

fun AppRule.shows(text: String) = onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

/** The view model of class [c] that MainApp holds (viewModel() keys it on the activity). */
fun <T : ViewModel> AppRule.vm(c: Class<T>) =
    ViewModelProvider(activity, ViewModelProvider.AndroidViewModelFactory.getInstance(activity.application))[c]

/** Answers the pick that the app started last (a system picker, for a result) with [uri]; gives the pick's intent. */
fun AppRule.answerPick(uri: Uri): Intent {
    val pick = shadowOf(activity).nextStartedActivityForResult
    shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
    return pick.intent
}

fun AppRule.back() { runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }; waitForIdle() }

/** Goes to the 我的 tab, scrolls its list down to the settings and opens one entry. */
fun AppRule.openSetting(entry: String) {
    onAllNodes(hasText("我的") and isSelectable()).onLast().performClick()
    waitForIdle()
    onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToNode(hasText(entry))
    onNodeWithText(entry).performClick()
    waitForIdle()
}

/**
 * Plays the stub songs through the PlayerViewModel MainApp holds (viewModel() keys it on the
 * activity). The stub's tones last 3 s of the fake clock, so by default 单曲循环 keeps the song
 * from moving on while the test waits.
 */
fun AppRule.startQueue(mode: Int = 1, songs: List<Song> = stubSongs): PlayerViewModel {
    while (MusicPlayer.playMode.value != mode) MusicPlayer.cyclePlayMode()
    val vm = vm(PlayerViewModel::class.java)
    runOnUiThread { vm.playSong(songs[0], songs, 0) }
    until { vm.currentSong.value?.id == songs[0].id && !vm.isLoading.value }
    return vm
}

/** Taps the mini player (drawn after the screens) and waits for the full player. */
fun AppRule.openFullPlayer() {
    onAllNodes(hasText(stubSongs[0].name) and hasClickAction()).onLast().performClick()
    until { onAllNodesWithContentDescription("播放队列").fetchSemanticsNodes().isNotEmpty() }
}

/** MusicPlayer outlives a test: its mode goes back to 列表循环 and its queue is emptied, so the next
 * test's PlayerViewModel does not save or restore this one's queue. */
fun resetPlayer() {
    while (MusicPlayer.playMode.value != 0) MusicPlayer.cyclePlayMode()
    while (MusicPlayer.playlist.value.isNotEmpty()) MusicPlayer.removeFromPlaylist(0)
    MusicPlayer.release()
}

// A phone-sized screen, so the full player's lyrics pager shows several lines.
@Config(qualifiers = "w400dp-h900dp")
@RunWith(RobolectricTestRunner::class)
class MainAppTest {
    @get:Rule(order = 0) val stub = StubServerRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private fun tab(title: String) = rule.onAllNodes(hasText(title) and isSelectable()).onLast()

    @After fun tearDown() = resetPlayer()

    @Test fun startsOnHomeWithTheFourTabs() {
        listOf("首页", "搜索", "歌单", "我的").forEach { tab(it).assertExists() }
        tab("首页").assertIsSelected()
    }

    @Test fun queueSheetPlaysARowAndRemovesAroundTheCurrentSong() {
        val vm = rule.startQueue()
        rule.openFullPlayer()
        rule.onNodeWithContentDescription("播放队列").performClick()
        rule.until { rule.shows("播放队列 (3)") }
        rule.onAllNodes(hasText("星河") and hasClickAction()).onLast().performClick()
        rule.until { vm.currentIndex.value == 2 }
        rule.onAllNodesWithContentDescription("移除")[0].performClick()
        rule.until { rule.shows("播放队列 (2)") }
        assertEquals(1, vm.currentIndex.value)
        assertEquals(1003L, vm.playlist.value[vm.currentIndex.value].id)
    }

    @Test fun qualitySheetSwitchesQualityAndToasts() {
        val vm = rule.startQueue()
        rule.openFullPlayer()
        rule.onNodeWithContentDescription("音质").performClick()
        rule.until { rule.shows("选择音质") }
        rule.onAllNodes(hasText("无损音质") and hasClickAction()).onLast().performClick()
        rule.until { vm.currentQuality.value?.ts == "无损音质" }
        assertEquals("已切换到无损音质", ShadowToast.getTextOfLatestToast())
        rule.onAllNodesWithText("选择音质").assertCountEquals(0)
    }

    @Test fun fullPlayerStepsThroughTheQueueAndCyclesTheMode() {
        val vm = rule.startQueue(mode = 0)
        rule.openFullPlayer()
        rule.onAllNodesWithContentDescription("下一首").onLast().performClick()
        rule.until { vm.currentIndex.value == 1 && !vm.isLoading.value }
        rule.onAllNodesWithContentDescription("上一首").onLast().performClick()
        rule.until { vm.currentIndex.value == 0 }
        rule.onNodeWithContentDescription("列表循环").performClick()
        rule.onNodeWithContentDescription("单曲循环").assertExists()
        assertEquals(1, vm.playMode.value)
    }

    @Test fun aSongThatEndsHandsOverToTheNextOne() {
        val vm = rule.startQueue(mode = 0)
        val startedAt = SystemClock.uptimeMillis()
        rule.until { vm.currentIndex.value == 1 && !vm.isLoading.value }
        assertTrue(SystemClock.uptimeMillis() - startedAt >= 2_500) // the 3 s tone played out first
    }

    @Test fun notificationLyricsRequestOpensTheLyricsAndATapSeeks() {
        val vm = rule.startQueue()
        NotificationReceiver().onReceive(rule.activity, Intent(NotificationReceiver.NOTIFY_LYRICS))
        rule.until { rule.shows("Hold on to the day") }
        rule.onNodeWithText("Hold on to the day").performClick()
        rule.until { vm.lyrics.value.getOrNull(vm.currentLyricIndex.value)?.time == 1000L }
    }

    @Test fun backClosesSheetThenPlayerThenRetracesTabs() {
        rule.startQueue()
        rule.openFullPlayer()
        rule.onNodeWithContentDescription("音质").performClick()
        rule.until { rule.shows("选择音质") }
        rule.back()
        rule.onAllNodesWithText("选择音质").assertCountEquals(0)
        rule.onNodeWithContentDescription("播放队列").assertExists()
        rule.back()
        rule.onAllNodesWithContentDescription("播放队列").assertCountEquals(0)
        tab("歌单").performClick()
        tab("我的").performClick()
        rule.back()
        tab("歌单").assertIsSelected()
        rule.back()
        tab("首页").assertIsSelected()
    }
}

@RunWith(RobolectricTestRunner::class)
class MainAppForceUpdateTest {
    @get:Rule(order = 0) val stub = StubServerRule(latestVersion = "1.2.0", forceUpdate = true)
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @After fun tearDown() = resetPlayer()

    @Test fun forcedNewerVersionShowsADialogThatBackCannotClose() {
        rule.until { rule.shows("发现新版本") }
        rule.onNodeWithText("最新版本：1.2.0").assertExists()
        rule.back()
        rule.onNodeWithText("发现新版本").assertExists()
    }
}

@RunWith(RobolectricTestRunner::class)
class MainAppRestoreTest {
    @get:Rule(order = 0) val stub = StubServerRule()
    // The queue, index and position a former run saved, with 启动时自动播放 off.
    @get:Rule(order = 1) val saved = object : ExternalResource() {
        override fun before() = SettingsManager(ApplicationProvider.getApplicationContext()).run {
            lastPlaylistJson = Json.encodeToString(stubSongs)
            lastPlayIndex = 1
            lastPlayPosition = 1500
            startupAutoPlay = false
        }
    }
    @get:Rule(order = 2) val rule = createAndroidComposeRule<MainActivity>()

    @After fun tearDown() = resetPlayer()

    @Test fun theLastQueueComesBackPausedAtItsPosition() {
        rule.until { MusicPlayer.exoPlayer?.playbackState == Player.STATE_READY }
        assertEquals(1, MusicPlayer.currentIndex.value)
        assertEquals(1500L, MusicPlayer.exoPlayer?.currentPosition)
        rule.onAllNodes(hasText("夏日的风") and hasClickAction()).onLast().assertExists()
        assertFalse(MusicPlayer.exoPlayer!!.playWhenReady)
        rule.onAllNodesWithContentDescription("暂停").assertCountEquals(0)
    }
}
