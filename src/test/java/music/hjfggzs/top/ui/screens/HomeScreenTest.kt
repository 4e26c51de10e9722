/*
 * Runs MainActivity's home screen under Robolectric against the stub server and checks the three
 * home sections: favouriting, tapping a song to play, the 'show all' lists with their paging,
 * playlist detail, and MV detail with full screen. JUnit rule order puts the stub server first,
 * then the online state, then the activity. Each test first waits in loaded() for all three
 * sections to fill. It then drives the UI by text or content description and reads HomeViewModel,
 * PlayerViewModel and LibraryViewModel through rule.vm. MusicPlayer's state outlives the activity,
 * so tearDown resets it after every test.
 */
package music.hjfggzs.top.ui.screens

import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.core.view.children
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import music.hjfggzs.top.MainActivity
import music.hjfggzs.top.StubServerRule
import music.hjfggzs.top.back
import music.hjfggzs.top.data.SettingsManager
import music.hjfggzs.top.data.repository.UserRepository
import music.hjfggzs.top.player.MusicPlayer
import music.hjfggzs.top.resetPlayer
import music.hjfggzs.top.shows
import music.hjfggzs.top.until
import music.hjfggzs.top.vm
import music.hjfggzs.top.viewmodel.HomeViewModel
import music.hjfggzs.top.viewmodel.LibraryViewModel
import music.hjfggzs.top.viewmodel.PlayerViewModel
import music.hjfggzs.top.viewmodel.online
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** HomeScreen as MainActivity shows it, against the stub catalogue. A tall screen keeps the home rows composed. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1800dp")
class HomeScreenTest {
    @get:Rule(order = 0) val stub = StubServerRule()
    /**
     * Order 1 runs before the compose rule at order 2, so the app is already marked online when
     * MainActivity is created.
     */
    @get:Rule(order = 1) val network = object : ExternalResource() { override fun before() = online(ApplicationProvider.getApplicationContext()) }
    @get:Rule(order = 2) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so each read looks the view model up again rather than keeping one instance.
     */
    private val homeVM get() = rule.vm(HomeViewModel::class.java)
    private val playerVM get() = rule.vm(PlayerViewModel::class.java)
    /**
     * Clicks the last of all matches, because onNodeWithText would fail when the same text shows
     * more than once.
     */
    private fun click(text: String) = rule.onAllNodesWithText(text).onLast().performClick()
    // The three section chips in order: 推荐歌曲, 热门歌单, 热门MV.
    private fun showAll(section: Int) = rule.onAllNodes(hasText("▶") and hasClickAction() and hasAnySibling(hasText("推荐歌曲")))[section].performClick()
    /**
     * Done only when loading has ended and one item from each section (a song, a playlist and an
     * MV) is on screen.
     */
    private fun loaded() = rule.until { !homeVM.isLoading.value && rule.shows("晨光") && rule.shows("清晨歌单") && rule.shows("晨光 MV") }
    /**
     * Recursive count of SurfaceViews under a view: 1 for the view itself if it is one, plus the
     * counts of all its children; used to tell whether the MV player's surface is attached.
     */
    private fun surfaces(v: View): Int = (if (v is SurfaceView) 1 else 0) + ((v as? ViewGroup)?.children?.sumOf { surfaces(it) } ?: 0)

    /** 单曲循环 keeps a tapped song (the stub's tones last 3 s) current while the test waits. */
    private fun tapToPlay(text: String) {
        // Steps the mode until it reads 1; if it is already 1, nothing is cycled.
        while (MusicPlayer.playMode.value != 1) MusicPlayer.cyclePlayMode()
        click(text)
    }

    @After fun tearDown() = resetPlayer()

    @Test fun listsLoadTheHeartTogglesAndATapPlaysInTheRecommendedQueue() {
        // The account is made and logged in through the repository before the home lists load, so
        // the heart adds a favourite to this user.
        runBlocking { UserRepository().register("home", "pw"); UserRepository().login("home", "pw") }
        loaded()
        rule.onAllNodesWithContentDescription("收藏")[0].performClick() // 晨光, the first recommended song
        // Exactly one 取消收藏 node means only the tapped heart changed state.
        rule.until { rule.shows("晨光") && rule.onAllNodesWithContentDescription("取消收藏").fetchSemanticsNodes().size == 1 }
        // 1001 is 晨光's id in the stub catalogue.
        assertEquals(listOf(1001L), rule.vm(LibraryViewModel::class.java).favorites.value.map { it.itemId })
        tapToPlay("星河")
        // 星河 (id 1003) is the third of the 12 recommended songs, so the queue is the whole list
        // and the zero-based index is 2.
        rule.until { playerVM.currentSong.value?.id == 1003L }
        assertEquals(12, playerVM.playlist.value.size)
        assertEquals(2, playerVM.currentIndex.value)
    }

    @Test fun showAllListsLoadMoreByButtonOrTrigger() {
        // With auto pagination off, a list ends in a 加载更多 button, and 安静时光 stays off screen until
        // that button is pressed.
        SettingsManager(rule.activity).autoPagination = false
        loaded()
        showAll(1)
        // showAll(1) opens the playlists list.
        rule.until { rule.shows("加载更多") && !rule.shows("安静时光") }
        click("加载更多")
        rule.until { rule.shows("安静时光") }
        rule.back()
        rule.until { rule.shows("推荐歌曲") }

        // With auto pagination on, reaching the end of the list loads the next page without any
        // button.
        SettingsManager(rule.activity).autoPagination = true
        showAll(2)
        rule.until { rule.shows("海边 Live") } // the 5th MV, page 2, loaded by the trigger
        rule.back()
        showAll(0)
        rule.until { rule.shows("午后") } // the 12th song
        rule.back()
        rule.until { rule.shows("清晨歌单") }
    }

    @Test fun playlistDetailShowsItsSongsLoadsMoreAndPlaysInItsQueue() {
        SettingsManager(rule.activity).autoPagination = false
        loaded()
        click("清晨歌单")
        // The playlist's first page holds 5 songs; 加载更多 brings the total to 7.
        rule.until { rule.shows("小鹿") && homeVM.plDetailSongs.value.size == 5 }
        // The button lies below the song rows, so the list is scrolled to it first.
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("加载更多"))
        click("加载更多")
        rule.until { homeVM.plDetailSongs.value.size == 7 }
        tapToPlay("城市之光")
        // 城市之光 (id 1007) sits at index 3 of the 7 detail songs, so the queue is the playlist's
        // songs rather than the home rows.
        rule.until { playerVM.currentSong.value?.id == 1007L }
        assertEquals(7, playerVM.playlist.value.size)
        assertEquals(3, playerVM.currentIndex.value)
        rule.back()
        rule.until { rule.shows("推荐歌曲") }
    }

    @Test fun mvDetailPlaysItsUrlAndFullScreenHidesTheBars() {
        loaded()
        click("晨光 MV")
        // Waits both for the detail's play URL and for exactly one SurfaceView, the MV player's
        // surface, in the window.
        rule.until { homeVM.mvDetail.value?.playUrl?.endsWith("mv/5001.wav") == true && surfaces(rule.activity.window.decorView) == 1 }
        rule.onNodeWithContentDescription("全屏").performClick()
        // Full screen hides the bottom bar, whose selectable 首页 tab is the node checked here.
        rule.until { rule.onAllNodes(hasText("首页") and isSelectable()).fetchSemanticsNodes().isEmpty() }
        // The first back only leaves full screen: the bar returns and the detail, with its 全屏
        // button, stays open.
        rule.back()
        rule.until { rule.shows("首页") }
        rule.onNodeWithContentDescription("全屏").assertExists()
        rule.back()
        // The second back closes the detail, and no surface is left in the window.
        rule.until { rule.shows("推荐歌曲") && surfaces(rule.activity.window.decorView) == 0 }
        rule.onNodeWithText("晨光 MV").assertExists()
    }
}
