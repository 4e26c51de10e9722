/*
 * UI tests of the full-screen player inside MainActivity against the stub server. openPaused loads
 * the stub queue without playing, waits for the first song, its loading and its lyrics, then opens
 * the full player, so every test starts on the same screen. Tests click by content description or
 * text. They then assert on view-model state, on Robolectric shadows of DownloadManager, Toast and
 * started activities, or on stub data read back through fresh repositories. The stub rule is
 * ordered before the activity rule, and resetPlayer clears the shared player after each test.
 */
package music.hjfggzs.top.ui.player

import android.app.DownloadManager
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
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
import music.hjfggzs.top.back
import music.hjfggzs.top.data.repository.PlaylistRepository
import music.hjfggzs.top.data.repository.UserRepository
import music.hjfggzs.top.openFullPlayer
import music.hjfggzs.top.openSetting
import music.hjfggzs.top.resetPlayer
import music.hjfggzs.top.shows
import music.hjfggzs.top.stubSongs
import music.hjfggzs.top.until
import music.hjfggzs.top.vm
import music.hjfggzs.top.viewmodel.LibraryViewModel
import music.hjfggzs.top.viewmodel.PlayerViewModel
import music.hjfggzs.top.viewmodel.UserViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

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
        // playSong runs on the UI thread, as it would from a click.
        rule.runOnUiThread { vm.playSong(stubSongs[0], stubSongs, 0, shouldPlay = false) }
        // All three conditions are needed: the lyrics page, the quality list and favourites all
        // depend on the song having fully loaded.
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
        // Waits for both the player state and the redrawn button, so the pause button exists
        // before it is clicked.
        rule.until { vm.isPlaying.value && rule.onAllNodesWithContentDescription("暂停").fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodesWithContentDescription("暂停").onLast().performSemanticsAction(SemanticsActions.OnClick)
        rule.until { !vm.isPlaying.value }
        assertFalse(vm.isFavorited.value)
        rule.onNodeWithContentDescription("收藏").performClick()
        // The favourite must show both in the view model and on the stub, read through a
        // repository that sends the same session cookie.
        rule.until { vm.isFavorited.value && runBlocking { UserRepository().getFavorites() }.data.any { it.itemId == 1001L } }
    }

    @Test fun lyricsButtonAndSwipeKeepThePageAndATappedLineSeeks() {
        val vm = openPaused()
        assertFalse(rule.shows("晨光正在路上"))   // a translation: only the lyrics page has it
        rule.onNodeWithContentDescription("歌词").performClick()
        rule.until { rule.shows("晨光正在路上") }
        // Tapping the line timed at 1000 ms seeks there and makes it the current lyric.
        rule.onNodeWithText("Hold on to the day").performClick()
        rule.until { vm.position.value == 1000L && vm.lyrics.value[vm.currentLyricIndex.value].time == 1000L }
        // A swipe back to the cover is followed by the lyrics flag, so the button opens the lyrics again.
        rule.onNodeWithText("晨光正在路上").performTouchInput { swipeRight() }
        rule.until { !rule.shows("晨光正在路上") }
        rule.onNodeWithContentDescription("歌词").performClick()
        rule.until { rule.shows("晨光正在路上") }
    }

    /**
     * Both entry points open the same quality dialog. The default naming gives artist-title, and
     * after switching the setting to 歌名 - 歌手 the second request is named title-artist.
     */
    @Test fun downloadIsNamedByTheNamingSettingFromTheButtonAndFromMore() {
        val vm = openPaused()
        val downloads = shadowOf(rule.activity.getSystemService(DownloadManager::class.java))
        fun pickLossless(name: String) {
            rule.until { rule.shows("选择下载音质") }
            // Only the last clickable lossless option is pressed, the one in the dialog drawn on
            // top.
            rule.onAllNodes(hasText("无损音质") and hasClickAction()).onLast().performClick()
            // The newest request is read as id requestCount - 1, the one just enqueued.
            val request = shadowOf(downloads.getRequest(downloads.requestCount - 1L))
            assertEquals(name, request.title)
            // The URL must be the lossless entry from the view model's qualities, and the toast
            // repeats the file name.
            assertEquals(vm.availableQualities.value.first { it.ts == "无损音质" }.url, request.uri.toString())
            assertEquals("已开始下载：$name", ShadowToast.getTextOfLatestToast())
        }
        rule.onNodeWithContentDescription("下载").performClick()
        pickLossless("林夏-晨光")
        // back leaves the full player so settings can be opened, and openFullPlayer returns to the
        // same loaded song.
        rule.back()
        rule.openSetting("下载设置")
        rule.onNodeWithText("文件命名").performClick()
        rule.onNodeWithText("歌名 - 歌手").performClick()
        rule.openFullPlayer()
        rule.onNodeWithContentDescription("更多").performClick()
        rule.onNodeWithText("下载歌曲").performClick()
        pickLossless("晨光-林夏")
        // Exactly two requests, one per entry point.
        assertEquals(2, downloads.requestCount)
    }

    @Test fun addToPlaylistPutsThePlayingSongInMyPlaylist() {
        // The account and the playlist exist on the stub before the UI logs in through
        // UserViewModel.
        runBlocking { UserRepository().register("pl", "pw"); PlaylistRepository().createPlaylist("通勤", "路上听") }
        val user = rule.vm(UserViewModel::class.java).apply { login("pl", "pw") }
        rule.until { user.isLoggedIn.value }
        openPaused()
        rule.onNodeWithContentDescription("添加到歌单").performClick()
        rule.until { rule.shows("通勤") }
        rule.onNodeWithText("通勤").performClick()
        val library = rule.vm(LibraryViewModel::class.java)
        // The playlist must hold only the current song, 1001.
        rule.until { library.myPlaylists.value.single().songs.map { it.id } == listOf(1001L) }
        rule.back()
        rule.onNodeWithText("歌单").performClick()
        // The playlist tab's summary shows the new count and the description.
        rule.until { rule.shows("1首 · 路上听") }
    }

    @Test fun shareFromMoreOffersTheSongAsText() {
        openPaused()
        rule.onNodeWithContentDescription("更多").performClick()
        rule.onNodeWithText("分享").performClick()
        // Share opens a chooser that wraps a plain-text ACTION_SEND, and its text must hold the
        // title and the artist.
        val chooser = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(listOf(Intent.ACTION_SEND, "text/plain"), listOf(send.action, send.type))
        val text = send.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text, "晨光" in text && "林夏" in text)
    }
}
