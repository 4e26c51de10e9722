package music.hjfggzs.top.ui.player

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import kotlinx.coroutines.runBlocking
import music.hjfggzs.top.MainActivity
import music.hjfggzs.top.StubServerRule
import music.hjfggzs.top.data.repository.UserRepository
import music.hjfggzs.top.openFullPlayer
import music.hjfggzs.top.resetPlayer
import music.hjfggzs.top.shows
import music.hjfggzs.top.stubSongs
import music.hjfggzs.top.until
import music.hjfggzs.top.vm
import music.hjfggzs.top.viewmodel.PlayerViewModel
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The full player as MainApp opens it from the mini player, against the stub server (晨光 first, 3 s long). A phone-sized screen leaves the pager room. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class FullScreenPlayerTest {
    @get:Rule(order = 0) val stub = StubServerRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @After fun tearDown() = resetPlayer()

    /** Loads the stub's queue paused (the tone would end within a few seconds) and opens the full player. */
    private fun openPaused(): PlayerViewModel {
        val vm = rule.vm(PlayerViewModel::class.java)
        rule.runOnUiThread { vm.playSong(stubSongs[0], stubSongs, 0, shouldPlay = false) }
        rule.until { vm.currentSong.value?.id == 1001L && !vm.isLoading.value && vm.lyrics.value.isNotEmpty() }
        rule.openFullPlayer()
        return vm
    }

    @Test fun playPauseAndFavouriteDriveThePlayer() {
        runBlocking { UserRepository().register("fp", "pw") }   // the session cookie lets the favourite stick
        val vm = openPaused()
        // 单曲循环, so a tone that ends while the fake clock runs on restarts instead of moving on.
        rule.onNodeWithContentDescription("列表循环").performClick()
        // The mini player below has its own 播放/暂停; the full player is drawn last.
        rule.onAllNodesWithContentDescription("播放").onLast().performSemanticsAction(SemanticsActions.OnClick)
        rule.until { vm.isPlaying.value && rule.onAllNodesWithContentDescription("暂停").fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodesWithContentDescription("暂停").onLast().performSemanticsAction(SemanticsActions.OnClick)
        rule.until { !vm.isPlaying.value }
        assertFalse(vm.isFavorited.value)
        rule.onNodeWithContentDescription("收藏").performClick()
        rule.until { vm.isFavorited.value && runBlocking { UserRepository().getFavorites() }.data.any { it.itemId == 1001L } }
    }

    @Test fun lyricsButtonAndSwipeKeepThePageAndATappedLineSeeks() {
        val vm = openPaused()
        assertFalse(rule.shows("晨光正在路上"))   // a translation: only the lyrics page has it
        rule.onNodeWithContentDescription("歌词").performClick()
        rule.until { rule.shows("晨光正在路上") }
        rule.onNodeWithText("Hold on to the day").performClick()
        rule.until { vm.position.value == 1000L && vm.lyrics.value[vm.currentLyricIndex.value].time == 1000L }
        // A swipe back to the cover is followed by the lyrics flag, so the button opens the lyrics again.
        rule.onNodeWithText("晨光正在路上").performTouchInput { swipeRight() }
        rule.until { !rule.shows("晨光正在路上") }
        rule.onNodeWithContentDescription("歌词").performClick()
        rule.until { rule.shows("晨光正在路上") }
    }
}
