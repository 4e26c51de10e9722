/*
 * Drives playback through MainActivity against the stub server and checks the media notification
 * end to end: the cover becomes its large icon, the foreground service is started, and each action
 * is replayed through NotificationReceiver and changes MusicPlayer or the PlayerViewModel. The
 * stub rule is ordered before the compose rule so the activity's first requests already reach the
 * stub. resetPlayer after the test clears the player state that tests share.
 */
package music.hjfggzs.top

import android.app.NotificationManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import music.hjfggzs.top.player.MusicNotificationManager
import music.hjfggzs.top.player.MusicPlaybackService
import music.hjfggzs.top.player.MusicPlayer
import music.hjfggzs.top.player.NotificationReceiver
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class NotificationTest {
    @get:Rule(order = 0) val stub = StubServerRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @After fun tearDown() = resetPlayer()

    @Test fun playingPostsAForegroundNotificationWhoseButtonsActOnThePlayer() {
        // Every queued song's cover points at a stub-served image, so the notification has a large
        // icon to load.
        val vm = rule.startQueue(songs = stubSongs.map { it.copy(pic = "http://music.example/files/cover/song-${it.id}.png") })
        val app = rule.activity.application
        // The song's cover reaches the notification, loaded without touching the player off its thread.
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java))
        // until polls until the condition holds. The notification can be posted before its icon
        // exists, so waiting on the icon waits for the cover load itself.
        rule.until { posted.getNotification(MusicNotificationManager.NOTIFICATION_ID)?.getLargeIcon() != null }
        // Any MusicPlayer log line containing 封面 counts as a failure, so the filtered list must
        // stay empty.
        assertEquals(emptyList<String>(), ShadowLog.getLogsForTag("MusicPlayer").map { it.msg }.filter { "封面" in it })
        // Playing started the foreground service, which posts the notification.
        assertEquals(MusicPlaybackService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        // Robolectric only records the start request and does not run the service. A fresh
        // instance is created and given one start command so that what it hands to startForeground
        // can be read.
        val service = Robolectric.buildService(MusicPlaybackService::class.java).create().startCommand(0, 1).get()
        assertEquals(MusicNotificationManager.NOTIFICATION_ID, shadowOf(service).lastForegroundNotificationId)
        // Maps each action title to the intent wrapped in its PendingIntent, so the test delivers
        // exactly what a tap would send.
        val buttons = shadowOf(service).lastForegroundNotification.actions
            .associate { it.title.toString() to shadowOf(it.actionIntent).savedIntent }
        // Deliveries run on the UI thread, as a broadcast would. Next and previous finish loading
        // asynchronously, hence the waits after them.
        fun press(title: String) = rule.runOnUiThread { NotificationReceiver().onReceive(app, buttons.getValue(title)) }

        press("下一首")
        rule.until { vm.currentIndex.value == 1 && !vm.isLoading.value }
        press("上一首")
        rule.until { vm.currentIndex.value == 0 && !vm.isLoading.value }
        // The play/pause button carries the action for the state it was built in.
        val toggle = buttons["播放"] ?: buttons.getValue("暂停")
        rule.runOnUiThread { NotificationReceiver().onReceive(app, toggle) }
        // A play action must leave playWhenReady true, and a pause action must leave it false.
        assertEquals(toggle.action == NotificationReceiver.NOTIFY_PLAY, MusicPlayer.exoPlayer!!.playWhenReady)
        val favourite = vm.isFavorited.value
        press("收藏")
        assertEquals(!favourite, vm.isFavorited.value)
        // lyricsOpenRequest works as a counter, and the 词 action must raise it by one and bring
        // MainActivity forward. Clearing the started activities first makes nextStartedActivity
        // that launch.
        val requests = MusicPlayer.lyricsOpenRequest.value
        shadowOf(app).clearNextStartedActivities()
        press("词")
        assertEquals(requests + 1, MusicPlayer.lyricsOpenRequest.value)
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }
}
