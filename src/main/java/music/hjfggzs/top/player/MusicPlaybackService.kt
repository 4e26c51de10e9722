/*
 * Runs playback as a started service around the shared MusicPlayer object. onCreate makes sure the
 * channel exists and initializes the player. Each onStartCommand routes media-button intents to
 * the session and posts the playback notification through startForeground, and onDestroy releases
 * the player.
 */
package music.hjfggzs.top.player

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.media.session.MediaButtonReceiver

import music.hjfggzs.top.R

class MusicPlaybackService : Service() {

    override fun onCreate() {
        super.onCreate()
        // The channel must exist before startForeground posts on it.
        ensureNotificationChannel()
        MusicPlayer.init(this)
    }

    private fun ensureNotificationChannel() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val nm = getSystemService(android.app.NotificationManager::class.java)
            val channel = android.app.NotificationChannel(
                MusicNotificationManager.CHANNEL_ID,
                "音乐播放",
                android.app.NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "显示正在播放的音乐信息"
                setShowBadge(false)
            }
            nm.createNotificationChannel(channel)
        }
    }

    /**
     * With START_STICKY the system may recreate the service and call this with a null intent,
     * hence the null check.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent != null) {
            MediaButtonReceiver.handleIntent(MusicPlayer.mediaSession, intent)
        }
        val player = MusicPlayer.exoPlayer
        val song = MusicPlayer.currentSong
        // With no song, player or session, nothing is posted and startForeground is not called.
        if (song == null || player == null) return START_STICKY
        val mediaSession = MusicPlayer.mediaSession ?: return START_STICKY
        val notification = try {
            val manager = MusicNotificationManager(this, mediaSession)
            // The duration can be negative when unknown. Clamping it to 0 also makes the
            // notification show the artist instead of the paused text.
            manager.buildNotification(
                song,
                player.isPlaying,
                player.currentPosition,
                player.duration.coerceAtLeast(0)
            ).build()
        } catch (e: Exception) {
            // A minimal notification on the same channel still lets startForeground go ahead.
            Log.e("MusicPlaybackService", "构建自定义播放通知失败，使用兜底通知", e)
            NotificationCompat.Builder(this, MusicNotificationManager.CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_music_note)
                .setContentTitle(song.name)
                .setContentText(song.artist)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setOngoing(player.isPlaying)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .build()
        }
        // A failing startForeground is only logged, and the service keeps running.
        try {
            startForeground(MusicNotificationManager.NOTIFICATION_ID, notification)
        } catch (e: Exception) {
            Log.e("MusicPlaybackService", "startForeground 播放通知失败", e)
        }
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        MusicPlayer.release()
        super.onDestroy()
    }
}
