package music.hjfggzs.top

import android.content.Intent
import android.view.KeyEvent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import music.hjfggzs.top.player.MusicNotificationManager
import music.hjfggzs.top.player.MusicPlaybackService
import music.hjfggzs.top.player.MusicPlayer
import music.hjfggzs.top.player.NotificationReceiver
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationTest {
    @get:Rule(order = 0) val stub = StubServerRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @After fun tearDown() = resetPlayer()

    @Test fun playingPostsAForegroundNotificationWhoseButtonsActOnThePlayer() {
        val vm = rule.startQueue()
        val app = rule.activity.application
        val service = Robolectric.buildService(MusicPlaybackService::class.java).create().startCommand(0, 1).get()
        assertEquals(MusicNotificationManager.NOTIFICATION_ID, shadowOf(service).lastForegroundNotificationId)
        val buttons = shadowOf(service).lastForegroundNotification.actions
            .associate { it.title.toString() to shadowOf(it.actionIntent).savedIntent }
        fun press(title: String) = rule.runOnUiThread { NotificationReceiver().onReceive(app, buttons.getValue(title)) }

        press("下一首")
        rule.until { vm.currentIndex.value == 1 && !vm.isLoading.value }
        press("上一首")
        rule.until { vm.currentIndex.value == 0 && !vm.isLoading.value }
        val player = MusicPlayer.exoPlayer!!
        rule.runOnUiThread { NotificationReceiver().onReceive(app, Intent(NotificationReceiver.NOTIFY_PAUSE)) }
        assertFalse(player.playWhenReady)
        press(if ("播放" in buttons) "播放" else "暂停".also { player.pause() })
        if ("播放" in buttons) assertTrue(player.playWhenReady)
        val favourite = vm.isFavorited.value
        press("收藏")
        assertEquals(!favourite, vm.isFavorited.value)
        val requests = MusicPlayer.lyricsOpenRequest.value
        shadowOf(app).clearNextStartedActivities()
        press("词")
        assertEquals(requests + 1, MusicPlayer.lyricsOpenRequest.value)
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)

        // A media button reaches the session through the service.
        service.onStartCommand(
            Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT)),
            0, 2
        )
        rule.until { vm.currentIndex.value == 1 }
    }
}
