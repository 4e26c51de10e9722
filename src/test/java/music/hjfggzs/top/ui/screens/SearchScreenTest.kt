/*
 * Tests the search screen, opened from home's search entry: suggestions while typing, song search
 * across the QQ, 酷我 and 网易 sources, the 歌单 and MV tabs with a full-screen MV, paging by button or
 * scroll, and search history. Each test opens the screen and types into its single text field. A
 * search runs when the 搜索 icon is pressed. Results are checked against the stub catalogue in
 * SearchViewModel, and the queue a tap builds is checked in PlayerViewModel. History is read back
 * from PreferencesManager, which shows it was stored and not only shown.
 */
package music.hjfggzs.top.ui.screens

import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasText
import androidx.core.view.children
import music.hjfggzs.top.MainActivity
import music.hjfggzs.top.StubServerRule
import music.hjfggzs.top.back
import music.hjfggzs.top.data.SettingsManager
import music.hjfggzs.top.data.local.PreferencesManager
import music.hjfggzs.top.player.MusicPlayer
import music.hjfggzs.top.resetPlayer
import music.hjfggzs.top.shows
import music.hjfggzs.top.until
import music.hjfggzs.top.vm
import music.hjfggzs.top.viewmodel.PlayerViewModel
import music.hjfggzs.top.viewmodel.SearchViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** SearchScreen as MainActivity shows it (through Home's search entry), against the stub catalogue. */
@RunWith(RobolectricTestRunner::class)
class SearchScreenTest {
    @get:Rule(order = 0) val stub = StubServerRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private val searchVM get() = rule.vm(SearchViewModel::class.java)
    private val playerVM get() = rule.vm(PlayerViewModel::class.java)
    /**
     * The search box is the only node with a set-text action.
     */
    private val field get() = rule.onNode(hasSetTextAction())
    /**
     * Takes the last match, as a label such as 歌单 can also match outside the search screen.
     */
    private fun click(text: String) = rule.onAllNodesWithText(text).onLast().performClick()
    // Rows of the result list only: a mini player left from another test may show the same names.
    private fun row(text: String) = rule.onAllNodes(hasText(text) and hasAnyAncestor(hasScrollToIndexAction()))
    /**
     * Current result names in order, for comparing whole lists.
     */
    private fun names() = searchVM.searchResults.value.map { it.name }
    private fun history() = PreferencesManager(rule.activity).getSearchHistory()

    /**
     * Waits for home's search entry, taps it, then waits for the 歌单 and MV tabs that mark the
     * search screen.
     */
    private fun open() {
        rule.until { rule.shows("搜索歌曲、歌手") }
        click("搜索歌曲、歌手")
        rule.until { rule.shows("歌单") && rule.shows("MV") }
    }

    private fun search(q: String) {
        // Clears first, so each query replaces the last instead of being appended to it.
        field.performTextClearance()
        field.performTextInput(q)
        rule.onNodeWithContentDescription("搜索").performClick()
    }

    @After fun tearDown() = resetPlayer()

    @Test fun typingSuggestsKeywordsAndASongThatPlays() {
        open()
        field.performTextInput("林")
        rule.until { row("林夏").fetchSemanticsNodes().size == 2 } // the suggested song's row, then the suggestion
        // onLast picks the keyword suggestion, which searches 林夏 and saves it to history.
        row("林夏").onLast().performClick()
        rule.until { names() == listOf("晨光", "夏日的风", "星河") }
        assertEquals(listOf("林夏"), history())
        field.performTextClearance()
        field.performTextInput("林")
        // Typing the same letter again offers 晨光 as the suggested song; tapping its row plays it
        // straight away.
        rule.until { searchVM.suggestSong.value?.name == "晨光" }
        row("晨光")[0].performClick()
        rule.until { playerVM.currentSong.value?.name == "晨光" }
    }

    @Test fun songSearchFollowsTheSourceAndATapPlaysTheResultQueue() {
        open()
        search("林夏")
        rule.until { names() == listOf("晨光", "夏日的风", "星河") } // QQ
        click("酷我")
        // For the same query, 酷我 returns five songs, and switching source runs the search again.
        rule.until { names() == listOf("晨光", "夏日的风", "星河", "海边", "雨夜") }
        click("网易")
        // 网易 returns a different set in a different order.
        rule.until { names() == listOf("海边", "雨夜", "远方", "夏日的风") }
        MusicPlayer.cyclePlayMode() // one song looping: the stub's short tone does not move on
        row("雨夜")[0].performClick()
        // Until the play is done (history added too), so that none of it runs into the next test.
        rule.until { playerVM.currentSong.value?.name == "雨夜" && playerVM.playlist.value.map { it.name } == names() && !playerVM.isLoading.value }
        // 雨夜 is second among the 网易 results, so the index is 1.
        assertEquals(1, playerVM.currentIndex.value)
    }

    @Test fun playlistAndMvTabsAndAnMvPlaysFullScreen() {
        open()
        search("夏")
        // The same query is shown on the 歌单 tab, then on the MV tab.
        click("歌单")
        rule.until { row("夏天").fetchSemanticsNodes().isNotEmpty() }
        click("MV")
        rule.until { row("星河 现场版").fetchSemanticsNodes().isNotEmpty() }
        row("星河 现场版")[0].performClick()
        rule.until { surfaces(rule.activity.window.decorView) == 1 } // detail loaded: its play_url plays
        rule.onNodeWithContentDescription("全屏").performClick()
        // Full screen hides the tab row; back brings it back without closing the MV, whose 关闭MV
        // button remains.
        rule.until { !rule.shows("歌单") }
        rule.back()
        rule.until { rule.shows("歌单") }
        rule.onNodeWithContentDescription("关闭MV").assertExists()
    }

    @Test fun loadMoreByButtonOrByTheTrigger() {
        open()
        // Turned off before searching, so the next page comes from the button rather than from
        // scrolling.
        SettingsManager(rule.activity).autoPagination = false
        click("酷我")
        search("林夏")
        // 酷我 gives 5 results on the first page and 1 more on the second, after which hasMore is
        // false.
        rule.until { searchVM.searchResults.value.size == 5 }
        // Index 5 is one past the last result, where the 加载更多 button sits.
        rule.onNode(hasScrollToIndexAction()).performScrollToIndex(5)
        click("加载更多")
        rule.until { searchVM.searchResults.value.size == 6 && !searchVM.hasMore.value }

        SettingsManager(rule.activity).autoPagination = true
        // Switching to QQ and back runs the search again from page one, this time with auto
        // pagination on.
        click("QQ")
        rule.until { searchVM.searchResults.value.size == 3 }
        click("酷我")
        // At least 5, because the trigger may already have fetched page two.
        rule.until { searchVM.searchResults.value.size >= 5 }
        rule.onNode(hasScrollToIndexAction()).performScrollToIndex(5)
        // Scrolling to the end fetches page two with no tap.
        rule.until { searchVM.searchResults.value.size == 6 }
    }

    @Test fun historyIsSavedReusedRemovedAndCleared() {
        open()
        search("晨光")
        rule.until { searchVM.searchResults.value.isNotEmpty() }
        search("林夏")
        field.performTextClearance()
        // With the field empty, history shows, newest first.
        rule.until { rule.shows("搜索历史") }
        assertEquals(listOf("林夏", "晨光"), history())
        row("晨光")[0].performClick()
        rule.until { searchVM.query.value == "晨光" && searchVM.searchResults.value.isNotEmpty() }
        // Reusing an entry searches it again and moves it to the front.
        assertEquals(listOf("晨光", "林夏"), history())
        field.performTextClearance()
        // Each entry has its own delete icon, described as 删除 followed by the entry.
        rule.onNodeWithContentDescription("删除林夏").performClick()
        rule.until { searchVM.searchHistory.value == listOf("晨光") && row("林夏").fetchSemanticsNodes().isEmpty() }
        assertEquals(listOf("晨光"), history())
        click("清空")
        rule.until { !rule.shows("搜索历史") }
        assertTrue(history().isEmpty())
    }

    @Test fun anEmptyQuerySearchesNothing() {
        open()
        // The 搜索 icon is pressed on an empty field, then on a query of blanks; neither may search
        // or save history.
        rule.onNodeWithContentDescription("搜索").performClick()
        search("  ")
        rule.waitForIdle()
        assertTrue(history().isEmpty())
        assertFalse(searchVM.isSearching.value)
        assertTrue(searchVM.searchResults.value.isEmpty())
    }

    /**
     * Counts SurfaceViews in the view tree; a SurfaceView counts 1 and its children are not
     * visited.
     */
    private fun surfaces(v: View): Int = if (v is SurfaceView) 1 else (v as? ViewGroup)?.children?.sumOf { surfaces(it) } ?: 0
}
