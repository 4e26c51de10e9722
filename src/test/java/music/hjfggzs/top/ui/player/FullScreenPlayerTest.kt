package music.hjfggzs.top.ui.player

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToLog
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import androidx.lifecycle.ViewModelProvider
import kotlinx.coroutines.runBlocking
import music.hjfggzs.top.MainActivity
import music.hjfggzs.top.StubServerRule
import music.hjfggzs.top.data.repository.UserRepository
import music.hjfggzs.top.openFullPlayer
import music.hjfggzs.top.resetPlayer
import music.hjfggzs.top.shows
import music.hjfggzs.top.startQueue
import music.hjfggzs.top.until
import music.hjfggzs.top.viewmodel.LibraryViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The full player as MainApp opens it from the mini player, against the stub server (song 晨光 first). */
@RunWith(RobolectricTestRunner::class)
class FullScreenPlayerTest {
    @get:Rule(order = 0) val stub = StubServerRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @After fun tearDown() = resetPlayer()

    @Test fun playPauseSeekBarAndFavouriteDriveThePlayer() {
        runBlocking { UserRepository().register("fp", "pw") }   // the session cookie lets the favourite stick
        val vm = rule.startQueue()
        rule.until { vm.isPlaying.value }
        rule.openFullPlayer()
        // The mini player below has its own 暂停/播放; the full player is drawn last.
        rule.onAllNodesWithContentDescription("暂停").onLast().performClick()
        rule.until { !vm.isPlaying.value }
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(2000f) }
        rule.until { rule.shows("0:02") }
        assertEquals(2000L, vm.position.value)
        rule.onAllNodesWithContentDescription("播放").onLast().performClick()
        rule.until { vm.isPlaying.value }
        // Favourite: the state flips and, once the server has it, the library's favourites reload.
        val library = ViewModelProvider(rule.activity)[LibraryViewModel::class.java]
        rule.onNodeWithContentDescription("收藏").performClick()
        try { rule.until { vm.isFavorited.value && library.favorites.value.any { it.itemId == 1001L } } } finally {
            println("DBG fav=${vm.isFavorited.value} favs=${library.favorites.value} err=${vm.errorMessage.value}")
        }
    }

    @Test fun lyricsButtonAndSwipeKeepThePageAndATappedLineSeeks() {
        val vm = rule.startQueue()
        rule.openFullPlayer()
        rule.onAllNodesWithText("晨光正在路上").fetchSemanticsNodes().let { assertEquals(0, it.size) }
        rule.onNodeWithContentDescription("歌词").performClick()
        try { rule.until { rule.shows("晨光正在路上") } } finally {
            println("DBG lyrics=${vm.lyrics.value}")
            rule.onAllNodes(androidx.compose.ui.test.isRoot()).fetchSemanticsNodes().forEach { println("DBG " + it.config + " " + it.children.size) }
            rule.onRoot(useUnmergedTree = true).printToLog("DBG")
            println(rule.onAllNodes(androidx.compose.ui.test.hasText("", substring = true) or androidx.compose.ui.test.hasContentDescription("", substring = true)).fetchSemanticsNodes().map { it.config.toString() }.joinToString("\n"))
        }
        rule.onNodeWithText("Hold on to the day").performClick()
        rule.until { vm.lyrics.value.getOrNull(vm.currentLyricIndex.value)?.time == 1000L }
        // A swipe back to the cover is followed by the lyrics flag, so the button opens the lyrics again.
        rule.onNodeWithText("晨光正在路上").performTouchInput { swipeRight() }
        rule.until { !rule.shows("晨光正在路上") }
        rule.onNodeWithContentDescription("歌词").performClick()
        rule.until { rule.shows("晨光正在路上") }
    }
}
