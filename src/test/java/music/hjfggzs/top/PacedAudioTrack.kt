/*
 * Shadows AudioTrack so the playback head follows SystemClock. play stamps a start time, pause
 * folds the elapsed frames into a running total, and flush resets that total.
 */
package music.hjfggzs.top

import android.media.AudioTrack
import android.os.SystemClock
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

/**
 * Robolectric's AudioTrack reports every written frame as played at once, so a song ends as soon
 * as it is decoded. This one plays the written frames at the track's sample rate on the looper
 * clock (SystemClock), as a device does: a 3 s tone lasts 3 s of that clock. Registered for every
 * Robolectric run in robolectric.properties.
 */
@Implements(AudioTrack::class)
class PacedAudioTrack : ShadowAudioTrack() {
    @RealObject private lateinit var track: AudioTrack
    private var playedFrames = 0L   // frames played before the last start
    private var startedAt = -1L     // uptime of the last start, -1 while paused

    /**
     * Frames the clock allows. For example, 1000 ms after a start at 44100 Hz this is 44100 plus
     * the frames played before that start.
     */
    private fun due() = playedFrames + if (startedAt < 0) 0 else (SystemClock.uptimeMillis() - startedAt) * track.sampleRate / 1000

    @Implementation
    override fun getPlaybackHeadPosition() = minOf(super.getPlaybackHeadPosition().toLong(), due()).toInt()

    @Implementation
    override fun play() {
        super.play()
        // A second play while already playing keeps the first stamp, so elapsed time is not lost.
        if (startedAt < 0) startedAt = SystemClock.uptimeMillis()
    }

    @Implementation
    protected fun native_pause() {
        // Reads the position before startedAt is cleared, because due() still needs the running
        // start.
        playedFrames = getPlaybackHeadPosition().toLong()
        startedAt = -1
    }

    @Implementation
    override fun flush() {
        super.flush()
        playedFrames = 0
        if (startedAt >= 0) startedAt = SystemClock.uptimeMillis()
    }
}
