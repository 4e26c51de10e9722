/*
 * Builds and posts the single media-style playback notification and keeps the shared
 * MediaSessionCompat in step with it. The constructor registers a low-importance channel on
 * Android O and later. buildNotification then writes song metadata and playback state to the
 * session, creates broadcast PendingIntents for the buttons that NotificationReceiver handles, and
 * fills both a custom expanded layout and the standard actions. It returns the builder unbuilt;
 * notify posts it under the fixed NOTIFICATION_ID so each post replaces the last,
 * updatePlaybackState touches only the session, and cancel removes the notification.
 */
package music.hjfggzs.top.player

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.View
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat

import music.hjfggzs.top.MainActivity
import music.hjfggzs.top.R
import music.hjfggzs.top.data.model.Song

class MusicNotificationManager(
    private val context: Context,
    private val mediaSession: MediaSessionCompat
) {
    /**
     * MusicPlaybackService posts its foreground notification with the same channel and ID, so
     * notify here replaces that notification instead of adding a second one.
     */
    companion object {
        const val CHANNEL_ID = "music_playback_channel"
        const val NOTIFICATION_ID = 1001
    }

    private val notificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * Creating a channel whose ID already exists leaves a single channel, so constructing this
     * class on every service start does not pile up channels.
     */
    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "音乐播放",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "显示正在播放的音乐信息"
                setShowBadge(false)
            }
            notificationManager.createNotificationChannel(channel)
        }
    }

    fun buildNotification(
        song: Song,
        isPlaying: Boolean,
        position: Long = 0L,
        duration: Long = 0L,
        albumArt: Bitmap? = null,
        isFavorited: Boolean = false
    ): NotificationCompat.Builder {
        // The session gets the same title, artist, duration and art as the notification, so the
        // system media controls match it.
        val metadataBuilder = MediaMetadataCompat.Builder()
            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, song.name)
            .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, song.artist)
            .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration)
        if (albumArt != null) {
            metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, albumArt)
        }
        mediaSession.setMetadata(metadataBuilder.build())
        // Speed 1 while playing and 0 while paused means observers advance the reported position
        // only during playback. The action mask tells controllers that play, pause, skip and seek
        // are accepted.
        mediaSession.setPlaybackState(
            PlaybackStateCompat.Builder()
                .setState(
                    if (isPlaying) PlaybackStateCompat.STATE_PLAYING else PlaybackStateCompat.STATE_PAUSED,
                    position,
                    if (isPlaying) 1f else 0f
                )
                .setActions(
                    PlaybackStateCompat.ACTION_PLAY or
                        PlaybackStateCompat.ACTION_PAUSE or
                        PlaybackStateCompat.ACTION_SKIP_TO_NEXT or
                        PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS or
                        PlaybackStateCompat.ACTION_SEEK_TO
                )
                .build()
        )

        // SINGLE_TOP reuses a MainActivity already on top instead of stacking another.
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
        val contentIntent = PendingIntent.getActivity(
            context, 0,
            Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            },
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Each button has its own request code (favorite 200, previous 100, play/pause 101, next
        // 102, lyrics 103) and action. FLAG_CANCEL_CURRENT replaces any matching PendingIntent on
        // every rebuild.
        val favIntent = PendingIntent.getBroadcast(
            context, 200,
            Intent(context, NotificationReceiver::class.java).apply {
                action = NotificationReceiver.NOTIFY_FAVORITE
            },
            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val prevIntent = PendingIntent.getBroadcast(
            context, 100,
            Intent(context, NotificationReceiver::class.java).apply {
                action = NotificationReceiver.NOTIFY_PREV
            },
            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val playPauseIntent = PendingIntent.getBroadcast(
            context, 101,
            Intent(context, NotificationReceiver::class.java).apply {
                // The button sends the opposite of the current state: NOTIFY_PAUSE while playing,
                // NOTIFY_PLAY while paused.
                action = if (isPlaying) NotificationReceiver.NOTIFY_PAUSE
                         else NotificationReceiver.NOTIFY_PLAY
            },
            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val nextIntent = PendingIntent.getBroadcast(
            context, 102,
            Intent(context, NotificationReceiver::class.java).apply {
                action = NotificationReceiver.NOTIFY_NEXT
            },
            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val lyricsNotifyIntent = PendingIntent.getBroadcast(
            context, 103,
            Intent(context, NotificationReceiver::class.java).apply {
                action = NotificationReceiver.NOTIFY_LYRICS
            },
            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // The expanded view lives in the system process, so only these recorded setter calls reach
        // it. Without albumArt, the cover keeps the layout's own image.
        val bigContent = RemoteViews(context.packageName, R.layout.notification_player)
        bigContent.setTextViewText(R.id.notify_title, song.name)
        bigContent.setTextViewText(R.id.notify_artist, song.artist)
        bigContent.setTextViewText(R.id.notify_current_time, formatTime(position))
        bigContent.setTextViewText(R.id.notify_total_time, formatTime(duration))
        // With the progress bar hidden, the two time labels are the only position display, and
        // they change only when the notification is rebuilt. Example: 65000 ms becomes "01:05".
        bigContent.setViewVisibility(R.id.notify_progress, View.GONE)
        bigContent.setImageViewResource(
            R.id.notify_favorite,
            if (isFavorited) R.drawable.ic_favorite else R.drawable.ic_favorite_border
        )
        bigContent.setImageViewResource(
            R.id.notify_play_pause,
            if (isPlaying) R.drawable.ic_pause else R.drawable.ic_play
        )
        bigContent.setImageViewResource(R.id.notify_prev, R.drawable.ic_prev)
        bigContent.setImageViewResource(R.id.notify_next, R.drawable.ic_next)
        if (albumArt != null) {
            bigContent.setImageViewBitmap(R.id.notify_cover, albumArt)
        }
        bigContent.setOnClickPendingIntent(R.id.notify_favorite, favIntent)
        bigContent.setOnClickPendingIntent(R.id.notify_prev, prevIntent)
        bigContent.setOnClickPendingIntent(R.id.notify_play_pause, playPauseIntent)
        bigContent.setOnClickPendingIntent(R.id.notify_next, nextIntent)
        bigContent.setOnClickPendingIntent(R.id.notify_lyrics, lyricsNotifyIntent)

        // The paused text is used only when playback is paused and the duration is known. For
        // example, pausing at 65000 ms of 200000 ms shows it followed by 01:05. While playing, or
        // with duration 0, the artist is shown.
        val contentText = if (!isPlaying && duration > 0) {
            "已暂停 · ${formatTime(position)}"
        } else {
            song.artist
        }

        // The notification is non-dismissible only while playing, and setOnlyAlertOnce stops
        // rebuilds under the same ID from alerting again. Actions are indexed favorite 0, previous
        // 1, play/pause 2, next 3 and lyrics 4, so compact indices 1, 2 and 3 show previous,
        // play/pause and next.
        return NotificationCompat.Builder(context, CHANNEL_ID)
            .setContentTitle(song.name)
            .setContentText(contentText)
            .setSubText(song.artist)
            .setSmallIcon(R.drawable.ic_music_note)
            .setLargeIcon(albumArt)
            .setContentIntent(contentIntent)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .setOngoing(isPlaying)
            .setColorized(true)
            .setColor(Color.parseColor("#212121"))
            .addAction(
                if (isFavorited) R.drawable.ic_favorite else R.drawable.ic_favorite_border,
                "收藏",
                favIntent
            )
            .addAction(R.drawable.ic_prev, "上一首", prevIntent)
            .addAction(
                if (isPlaying) R.drawable.ic_pause else R.drawable.ic_play,
                if (isPlaying) "暂停" else "播放",
                playPauseIntent
            )
            .addAction(R.drawable.ic_next, "下一首", nextIntent)
            .addAction(R.drawable.ic_lyrics, "词", lyricsNotifyIntent)
            .setStyle(
                androidx.media.app.NotificationCompat.MediaStyle()
                    .setMediaSession(mediaSession.sessionToken)
                    .setShowActionsInCompactView(1, 2, 3)
            )
            .setCustomBigContentView(bigContent)
    }

    /**
     * Updates only the session's state, using the same speed rule and actions; the notification's
     * labels and icons stay as last built.
     */
    fun updatePlaybackState(isPlaying: Boolean, position: Long) {
        mediaSession.setPlaybackState(
            PlaybackStateCompat.Builder()
                .setState(
                    if (isPlaying) PlaybackStateCompat.STATE_PLAYING else PlaybackStateCompat.STATE_PAUSED,
                    position,
                    if (isPlaying) 1f else 0f
                )
                .setActions(
                    PlaybackStateCompat.ACTION_PLAY or
                        PlaybackStateCompat.ACTION_PAUSE or
                        PlaybackStateCompat.ACTION_SKIP_TO_NEXT or
                        PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS or
                        PlaybackStateCompat.ACTION_SEEK_TO
                )
                .build()
        )
    }

    fun notify(builder: NotificationCompat.Builder) {
        notificationManager.notify(NOTIFICATION_ID, builder.build())
    }

    fun cancel() {
        notificationManager.cancel(NOTIFICATION_ID)
    }

    /**
     * Truncates to whole seconds and never wraps into hours: 3725000 ms becomes 3725 s, which
     * prints as "62:05".
     */
    private fun formatTime(ms: Long): String {
        val sec = ms / 1000
        return "%02d:%02d".format(sec / 60, sec % 60)
    }
}
