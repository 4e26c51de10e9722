/*
 * Tests the 歌单 tab's playlist management end to end: creating with and without a picked cover,
 * editing, deleting by swipe and from the detail page, importing by link, and playing from a
 * detail list. Accounts and seed playlists are made through UserRepository and PlaylistRepository
 * inside runBlocking. UserViewModel then logs in, so the tab loads them. Checks read
 * LibraryViewModel.myPlaylists and MusicPlayer's shared state, and waitFor moves the main looper's
 * clock forward while it polls. The player is reset after each test.
 */
package music.hjfggzs.top.ui.screens

import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import music.hjfggzs.top.MainActivity
import music.hjfggzs.top.StubServerRule
import music.hjfggzs.top.answerPick
import music.hjfggzs.top.resetPlayer
import music.hjfggzs.top.vm
import music.hjfggzs.top.data.repository.PlaylistRepository
import music.hjfggzs.top.data.repository.UserRepository
import music.hjfggzs.top.player.MusicPlayer
import music.hjfggzs.top.viewmodel.LibraryViewModel
import music.hjfggzs.top.viewmodel.UserViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.Media

/**
 * The 歌单 tab as MainActivity shows it, against the stub server. No screen size qualifier: with one,
 * Robolectric never gets idle while a dialog holds a text field (robolectric issue 8460).
 */
@RunWith(RobolectricTestRunner::class)
class LibraryScreenTest {
    @get:Rule(order = 0) val server = StubServerRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @After fun tearDown() = resetPlayer()

    // The main looper runs on as well, with its clock moved on (the import reloads after 500 ms).
    private fun waitFor(condition: () -> Boolean) = rule.waitUntil(30_000) {
        // Each poll runs the main looper 50 ms forward in fake time, so posted and delayed tasks
        // come due; 30 000 ms caps the whole wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); condition()
    }
    /**
     * True when at least one node has exactly this text; unlike onNodeWithText, it does not fail
     * on zero or several matches.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    private fun type(label: String, value: String) = rule.onNodeWithText(label).performTextInput(value)
    private fun library() = rule.vm(LibraryViewModel::class.java)
    /**
     * Finds the user's playlist by name in the view model; null when none has that name, which is
     * how deletion is checked.
     */
    private fun mine(name: String) = library().myPlaylists.value.firstOrNull { it.name == name }

    /** Registers through the repository (its playlists made by [seed]), then logs in as the app does. */
    private fun signIn(name: String, seed: suspend () -> Unit = {}) {
        runBlocking { UserRepository().register(name, "pw"); seed() }
        rule.vm(UserViewModel::class.java).login(name, "pw")
        click("歌单")
        // The 我创建的歌单 header appears once the tab shows a signed-in user's lists.
        waitFor { shown("我创建的歌单") }
    }

    @Test
    fun createWithAndWithoutPickedCover() {
        signIn("amy")
        // The tab has two '+ 新建歌单' nodes (counted in the delete test), so the first is taken.
        rule.onAllNodesWithText("+ 新建歌单")[0].performClick()
        type("名称", "晨跑")
        type("简介", "跑步时听")
        click("保存")
        // A row's subtitle reads '<count>首 · <description>', here 0 songs.
        waitFor { shown("0首 · 跑步时听") }
        // Without a picked cover, the cover is stored as the empty string.
        assertEquals("", mine("晨跑")!!.cover)

        // A real PNG from Media.png, because the stub server accepts pictures only (see the failed
        // upload test).
        val image = File(rule.activity.cacheDir, "cover.png").apply { writeBytes(Media.png("picked")) }
        rule.onAllNodesWithText("+ 新建歌单")[0].performClick()
        click("选择封面")
        // Answers the picker that 选择封面 opened with this file's Uri.
        rule.answerPick(Uri.fromFile(image))
        type("名称", "有封面")
        click("保存")
        waitFor { shown("有封面") }
        // A picked cover is uploaded, and the playlist stores the server's upload URL.
        assertTrue(mine("有封面")!!.cover.startsWith("http://music.example/files/upload/"))
    }

    @Test
    fun editFromTheDetailPage() {
        signIn("ben") { PlaylistRepository().createPlaylist("旧名", "旧简介") }
        waitFor { shown("旧名") }
        click("旧名")
        rule.onNodeWithContentDescription("编辑歌单").performClick()
        // The form opens filled with the old values, so the text is replaced rather than typed
        // after them.
        rule.onNodeWithText("名称").performTextReplacement("新名")
        rule.onNodeWithText("简介").performTextReplacement("新简介")
        click("保存")
        waitFor { shown("新名") && shown("新简介") }
        rule.onNodeWithContentDescription("返回").performClick()
        // Back on the list, the row's subtitle carries the new description.
        waitFor { shown("0首 · 新简介") }
    }

    @Test
    fun loggedOutHintThenPlaylistsLoadOnLoginAndDeleteBySwipeAndFromDetail() {
        click("歌单")
        // Before sign-in the tab shows only this hint.
        assertTrue(shown("登录后可管理歌单"))
        signIn("cat") {
            PlaylistRepository().createPlaylist("甲", "滑动删除")
            PlaylistRepository().createPlaylist("乙", "详情页删除")
        }
        waitFor { shown("0首 · 滑动删除") && shown("0首 · 详情页删除") }
        // Drags 600 px left from the row's centre, far enough for the swipe to delete the row.
        rule.onNodeWithText("0首 · 滑动删除").performTouchInput { swipeLeft(startX = centerX, endX = centerX - 600f) }
        waitFor { !shown("甲") }
        click("乙")
        rule.onNodeWithContentDescription("删除歌单").performClick()
        // Both the row and the view model's entry must be gone.
        waitFor { !shown("乙") && mine("乙") == null }
        // Both create buttons stay even when the user has no playlists.
        assertEquals(2, rule.onAllNodesWithText("+ 新建歌单").fetchSemanticsNodes().size)
    }

    @Test
    fun importByLink() {
        signIn("dee")
        click("导入酷我歌单")
        // The spaces around the link check that it is trimmed before playlist id 3003 is read from
        // it.
        type("歌单链接", " https://www.kuwo.cn/playlist_detail/3003 ")
        click("导入")
        waitFor { shown("3首 · 夏日的风和海") }
        // The stub's playlist 3003 is imported as 夏天, described 夏日的风和海, with its three songs in
        // order.
        assertEquals(listOf("夏日的风", "夏夜晚风", "海边"), mine("夏天")!!.songs.map { it.name })
    }

    @Test
    fun detailPlaysATappedSongInThePlaylistQueueAndPlaysAll() {
        // Imported through the repository before login, so the playlist is there when the tab
        // first loads.
        signIn("eve") { PlaylistRepository().importKuwoPlaylist("3003") }
        waitFor { shown("夏天") }
        click("夏天")
        waitFor { shown("3首") && shown("播放全部") }
        MusicPlayer.cyclePlayMode() // one song looping: the stub's short tone does not move on
        // The one song of the list whose id is not a number; its row may lie under the player bars,
        // so its click action is called rather than a touch sent.
        rule.onNodeWithText("夏夜晚风").performSemanticsAction(SemanticsActions.OnClick)
        waitFor { MusicPlayer.currentSong?.name == "夏夜晚风" }
        // The queue is exactly the playlist's songs, and the tapped song, second in the list, is
        // index 1.
        assertEquals(mine("夏天")!!.songs, MusicPlayer.playlist.value)
        assertEquals(1, MusicPlayer.currentIndex.value)
        // Its qualities come from the server by its own id.
        waitFor { MusicPlayer.availableQualities.value.any { "qq003AbCdE" in it.url } }
        rule.onNodeWithText("播放全部").performSemanticsAction(SemanticsActions.OnClick)
        // 播放全部 restarts the queue from the first song.
        waitFor { MusicPlayer.currentSong?.name == "夏日的风" && MusicPlayer.currentIndex.value == 0 }
    }

    @Test
    fun failedCoverUploadCreatesWithoutCoverAndKeepsOldCoverOnEdit() {
        signIn("fay")
        // The server takes pictures only, so a text file's upload fails.
        val notAnImage = "not an image".toByteArray()
        // Calls the view model directly with text bytes and a text MIME type, so the server
        // refuses the upload.
        library().createPlaylist("无封面", "", notAnImage, "text/plain")
        waitFor { mine("无封面") != null }
        // The failed upload does not stop creation; the playlist is saved with an empty cover.
        assertEquals("", mine("无封面")!!.cover)
        val id = mine("无封面")!!.id
        // The fourth argument is the current cover; when the new upload fails, the edit keeps it.
        library().updatePlaylist(id, "改名", "", "http://music.example/files/cover/old.png", notAnImage, "text/plain")
        waitFor { mine("改名") != null }
        assertEquals("http://music.example/files/cover/old.png", mine("改名")!!.cover)
    }
}
