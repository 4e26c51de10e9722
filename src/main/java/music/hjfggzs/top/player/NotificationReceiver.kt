/*
 * Turns the notification's button broadcasts into calls on the shared MusicPlayer object. The
 * action strings are the ones MusicNotificationManager puts on its PendingIntents. Track switches
 * and favoriting go through nullable callbacks, so while they are unset a tap does nothing.
 */
package music.hjfggzs.top.player

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import music.hjfggzs.top.MainActivity

class NotificationReceiver : BroadcastReceiver() {

    companion object {
        const val NOTIFY_PREV = "music.feiniaomsg.NOTIFY_PREV"
        const val NOTIFY_PLAY = "music.feiniaomsg.NOTIFY_PLAY"
        const val NOTIFY_PAUSE = "music.feiniaomsg.NOTIFY_PAUSE"
        const val NOTIFY_NEXT = "music.feiniaomsg.NOTIFY_NEXT"
        const val NOTIFY_FAVORITE = "music.feiniaomsg.NOTIFY_FAVORITE"
        const val NOTIFY_LYRICS = "music.feiniaomsg.NOTIFY_LYRICS"
    }

    override fun onReceive(context: Context, intent: Intent?) {
        // A missing intent or action, and any action not listed, is ignored.
        val action = intent?.action ?: return
        when (action) {
            NOTIFY_PREV -> {
                val currentIndex = MusicPlayer.currentIndex.value
                // The previous index is clamped at 0, so index 0 requests 0 again. Next sends
                // currentIndex + 1 with no upper bound here, so 3 requests 4.
                MusicPlayer.onSwitchRequested?.invoke(maxOf(0, currentIndex - 1))
            }
            NOTIFY_PLAY -> {
                MusicPlayer.exoPlayer?.play()
                // The notification is refreshed right after, so it can show the new play state.
                MusicPlayer.refreshNotification()
            }
            NOTIFY_PAUSE -> {
                MusicPlayer.exoPlayer?.pause()
                MusicPlayer.refreshNotification()
            }
            NOTIFY_NEXT -> {
                val currentIndex = MusicPlayer.currentIndex.value
                MusicPlayer.onSwitchRequested?.invoke(maxOf(0, currentIndex + 1))
            }
            NOTIFY_FAVORITE -> {
                MusicPlayer.onFavoriteRequested?.invoke()
            }
            NOTIFY_LYRICS -> {
                MusicPlayer.requestOpenLyrics()
                // NEW_TASK is required because a receiver's context is not an Activity.
                val openIntent = Intent(context, MainActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
                }
                context.startActivity(openIntent)
            }
        }
    }
}
