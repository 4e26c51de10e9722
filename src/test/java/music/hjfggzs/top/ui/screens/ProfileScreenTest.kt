/*
 * Covers the 我的 tab: registering, logging out and back in, changing a password, binding an email
 * and resetting a forgotten password, editing the profile with an avatar, and playing and removing
 * favourites, history and cached songs. Tests drive the UI by visible text and read toasts through
 * ShadowToast. They read the verification codes the stub server issued from server.stub. Some
 * state is planted beside the UI, through UserRepository, CacheManager or a raw OkHttp call that
 * shares the app's cookie jar. The tab is then left and reopened before its rows are checked. The
 * player is reset after each test.
 */
package music.hjfggzs.top.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import java.io.File
import kotlinx.coroutines.runBlocking
import music.hjfggzs.top.MainActivity
import music.hjfggzs.top.StubServerRule
import music.hjfggzs.top.answerPick
import music.hjfggzs.top.resetPlayer
import music.hjfggzs.top.vm
import music.hjfggzs.top.data.SettingsManager
import music.hjfggzs.top.data.api.ApiClient
import music.hjfggzs.top.data.local.CacheManager
import music.hjfggzs.top.data.local.LocalHistoryStore
import music.hjfggzs.top.data.local.PersistentCookieJar
import music.hjfggzs.top.data.model.HistorySongData
import music.hjfggzs.top.data.model.Song
import music.hjfggzs.top.data.repository.UserRepository
import music.hjfggzs.top.player.MusicPlayer
import music.hjfggzs.top.viewmodel.LibraryViewModel
import music.hjfggzs.top.viewmodel.PlayerViewModel
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * The 我的 tab as MainActivity shows it, against the stub server. A tall screen keeps every row
 * composed; the width stays the default, as a wider one freezes dialogs with text fields (Robolectric #8460).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1800dp")
class ProfileScreenTest {
    @get:Rule(order = 0) val server = StubServerRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @After fun tearDown() = resetPlayer()

    // Each test plays its own song, as MusicPlayer's queue outlives a test.
    private fun song(id: Long, name: String) = Song(rid = id, id = id, name = name, artist = "林夏")

    // Idling first runs what the app posted to the main looper (e.g. server replies).
    private fun waitFor(timeout: Long = 10_000, condition: () -> Boolean) =
        rule.waitUntil(timeout) { rule.waitForIdle(); condition() }
    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    private fun type(label: String, value: String) = rule.onNodeWithText(label).performTextInput(value)
    /**
     * Waits until the latest toast reads exactly this text; an older toast no longer matches once
     * a newer one has been shown.
     */
    private fun toast(text: String) = waitFor { ShadowToast.getTextOfLatestToast() == text }
    /**
     * Idles after the tap so the chosen tab is composed before the next lookup.
     */
    private fun tab(name: String) { click(name); rule.waitForIdle() }
    private fun playing(name: String) = waitFor { MusicPlayer.currentSong?.name == name }

    private fun account(name: String, password: String, button: String) {
        click("登录 / 注册")
        type("用户名", name)
        type("密码", password)
        click(button)
        waitFor { shown("@$name") }
    }

    @Test
    fun registerRefusesEmptyFieldsThenLogsOutAndIn() {
        tab("我的")
        click("登录 / 注册")
        // Pressing 注册 with empty fields only shows a toast; the dialog, titled 账号登录, stays open.
        click("注册")
        toast("请填写用户名和密码")
        assertTrue(shown("账号登录"))
        type("用户名", "alice")
        type("密码", "pw1")
        click("注册")
        waitFor { shown("@alice") }
        toast("注册成功")
        click("退出登录")
        waitFor { shown("未登录") }
        // Logging back in with pw1 shows the registration stored that password.
        account("alice", "pw1", "登录")
    }

    @Test
    fun changePasswordThenLogInWithTheNewOne() {
        tab("我的")
        account("fay", "old1", "注册")
        click("修改密码")
        type("原密码", "old1")
        type("新密码", "new1")
        click("确定")
        toast("密码修改成功")
        click("退出登录")
        waitFor { shown("未登录") }
        // A successful login with new1 shows the old password was replaced.
        account("fay", "new1", "登录")
    }

    @Test
    fun bindEmailThenResetForgottenPassword() {
        tab("我的")
        account("bob", "old1", "注册")
        val email = "bob@mail.test"
        click("绑定邮箱")
        type("邮箱", email)
        click("发送验证码")
        // The stub keeps the last code it sent to each address, so a non-null code means the send
        // request reached it.
        waitFor { server.stub.lastCode(email) != null }
        type("验证码", server.stub.lastCode(email)!!)
        click("绑定")
        toast("绑定成功")
        click("退出登录")
        waitFor { shown("未登录") }

        click("登录 / 注册")
        click("忘记密码？")
        type("邮箱", email)
        click("发送验证码")
        // The reset form with its 重置密码 button appears only after a code has been sent.
        waitFor { shown("重置密码") }
        // A second code was sent to the same address, so lastCode now gives the reset code.
        type("验证码", server.stub.lastCode(email)!!)
        type("新密码", "new2")
        click("重置密码")
        toast("密码重置成功，请重新登录")
        account("bob", "new2", "登录")
    }

    @Test
    fun editProfileUploadsPickedAvatar() {
        tab("我的")
        account("carol", "pw", "注册")
        val image = File(rule.activity.cacheDir, "avatar.png").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        click("编辑资料")
        click("更换头像")
        // The avatar button opens an ACTION_GET_CONTENT picker, which is answered with the 64-byte
        // file.
        assertEquals(Intent.ACTION_GET_CONTENT, rule.answerPick(Uri.fromFile(image)).action)
        rule.onNodeWithText("昵称").performTextReplacement("小卡")
        click("保存")
        toast("更新成功")
        // The new nickname shows, and a node described 头像 is present.
        waitFor { shown("小卡") && rule.onAllNodesWithContentDescription("头像").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun favouritesPlayAndUnfavourite() {
        tab("我的")
        account("dan", "pw", "注册")
        // The favourite is added outside the UI, so the tab is left and reopened before its row is
        // looked for.
        runBlocking { UserRepository().toggleFavorite(1001, song(1001, "晨光")) }
        tab("歌单")
        tab("我的")
        waitFor { shown("晨光") }
        click("晨光")
        playing("晨光")
        // Playing a favourite queues that song alone.
        assertEquals(1, MusicPlayer.playlist.value.size)
        rule.onNodeWithContentDescription("取消收藏").performClick()
        waitFor { shown("暂无收藏") }
    }

    @Test
    fun historyPlayRemoveAndClear() {
        tab("我的")
        account("erin", "pw", "注册")
        LocalHistoryStore.clear() // plays of earlier tests on this device
        runBlocking {
            // 海边 is added first and 星河 second.
            UserRepository().addHistory("song", 1004, HistorySongData(1004, "海边", "林夏"))
            UserRepository().addHistory("song", 1003, HistorySongData(1003, "星河", "林夏"))
        }
        // A newer record that the server keeps without song data shows no row.
        OkHttpClient.Builder().cookieJar(PersistentCookieJar(rule.activity)).build().newCall(
            Request.Builder().url(ApiClient.BASE_URL + "?api=add_history")
                .post("""{"type":"song","item_id":"9","data":null}""".toRequestBody("application/json".toMediaType())).build()
        ).execute().close()
        // The extra record above was also posted outside the UI, so the tab is reopened to show
        // the history.
        tab("歌单")
        tab("我的")
        waitFor { shown("海边") }
        click("星河")
        playing("星河")
        // Tapping a history row queues the shown history in its order, 星河 first.
        assertEquals(listOf("星河", "海边"), MusicPlayer.playlist.value.map { it.name })
        // The play records 星河 anew on the server; the reload that follows the tap must land
        // before the swipe, or its reply could bring back the row the swipe removed.
        waitFor { !rule.vm(PlayerViewModel::class.java).isLoading.value }
        // Takes a snapshot of the list, moves the compose clock on by one second and waits until
        // the list changes; that change marks the reload after the play.
        val before = rule.vm(LibraryViewModel::class.java).history.value
        rule.mainClock.advanceTimeBy(1_000)
        waitFor { rule.vm(LibraryViewModel::class.java).history.value != before }
        rule.onNodeWithText("海边").performTouchInput { swipeLeft() }
        waitFor { !shown("海边") }
        // 清空 removes every remaining history row.
        click("清空")
        waitFor { shown("暂无播放记录") }
    }

    @Test
    fun cachedSongsPlayAndSwipeRemove() {
        SettingsManager(rule.activity).keepCache = true
        // Cache is kept on, and a cached song is planted straight through CacheManager: its
        // metadata and a 2048-byte mp3.
        CacheManager.saveAudioMetadata(1005, song(1005, "雨夜"))
        CacheManager.saveAudioFile(1005, "mp3", ByteArray(2048))
        tab("我的")
        // 2048 bytes shows as 2.0 KB (2048 / 1024).
        waitFor { shown("mp3") && shown("2.0 KB") }
        click("雨夜")
        playing("雨夜")
        rule.onNodeWithText("2.0 KB").performTouchInput { swipeLeft() }
        waitFor { shown("暂无缓存歌曲") }
        // The swipe deletes the file as well: no '.audio' file is left in audio_cache, and a
        // missing folder counts as zero.
        assertEquals(0, File(rule.activity.filesDir, "audio_cache").listFiles { f -> f.extension == "audio" }?.size ?: 0)
    }
}
