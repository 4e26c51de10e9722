/*
 * Tests MusicPlayer's queue logic and the version comparison without any UI. init binds the
 * singleton to the test Application, and onSwitchRequested records each index the player asks to
 * move to, so next and previous are checked by the indices they request. Clearing the callback and
 * calling resetPlayer after each test keeps that state from reaching the next test.
 */
package music.hjfggzs.top

import androidx.test.core.app.ApplicationProvider
import music.hjfggzs.top.data.model.Song
import music.hjfggzs.top.player.MusicPlayer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    private val switched = mutableListOf<Int>()
    private val list = (1L..4L).map { Song(id = it, name = "s$it") }

    @Before fun setUp() {
        MusicPlayer.init(ApplicationProvider.getApplicationContext())
        MusicPlayer.onSwitchRequested = { switched += it }
    }

    @After fun tearDown() {
        MusicPlayer.onSwitchRequested = null
        resetPlayer()
    }

    @Test fun remoteVersionIsNewerOnlyWhenItsFirstDifferentSegmentIsHigher() {
        // Segments compare as numbers, so 10 beats 9. A missing trailing segment counts as equal,
        // so "1.2.0" is not newer than "1.2", and "1.x.5" is not newer than "1.1".
        assertTrue(isRemoteVersionNewer("1.1.9", "1.2"))
        assertTrue(isRemoteVersionNewer("1.9", "1.10"))
        assertFalse(isRemoteVersionNewer("1.2", "1.2.0"))
        assertFalse(isRemoteVersionNewer("1.1.9", "1.1.8"))
        assertFalse(isRemoteVersionNewer("1.1", "1.x.5"))
    }

    @Test fun nextAndPreviousFollowThePlayMode() {
        // 列表循环: next wraps past the end, previous wraps before the start.
        MusicPlayer.play(list[3], list, 3)
        // The callback only records a request, so the current index stays 3. Next from 3 wraps to
        // 0 and previous from 3 gives 2. After playing index 0, previous wraps to 3, which makes
        // switched [0, 2, 3].
        MusicPlayer.next()
        MusicPlayer.previous()
        MusicPlayer.play(list[0], list, 0)
        MusicPlayer.previous()
        // Past 3 s previous restarts the current song in place.
        MusicPlayer.seekTo(5000)
        // At 5000 ms, past the 3 s mark, previous seeks to 0 and requests no switch. switched
        // keeps three entries and position reads 0.
        MusicPlayer.previous()
        assertEquals(listOf(0, 2, 3), switched)
        assertEquals(0L, MusicPlayer.position.value)
        // 单曲循环: next asks for the current song again, previous restarts it in place.
        MusicPlayer.cyclePlayMode(); switched.clear()
        // The current index is 0 here, so next requests 0 again. previous only restarts the song
        // and records nothing.
        MusicPlayer.next()
        MusicPlayer.previous()
        assertEquals(listOf(0), switched)
        // 随机播放: every pick lies in the queue.
        MusicPlayer.cyclePlayMode(); switched.clear()
        // Each random next requests exactly one switch, and every pick must be a valid index of
        // the four-song list.
        repeat(30) { MusicPlayer.next() }
        assertEquals(30, switched.size)
        assertTrue(switched.all { it in list.indices })
    }

    @Test fun removingFromTheQueueKeepsTheCurrentSongOrHandsOverTheNextOne() {
        MusicPlayer.play(list[1], list, 1)
        // Queue is 1–4 with song 2 current at index 1. Removing it returns song 3, now at index 1.
        // Removing index 0 moves current back to 0 (song 3). Removing index 1 (song 4) keeps 0,
        // and removing the last entry leaves -1.
        assertEquals(3L, MusicPlayer.removeFromPlaylist(1)?.id)  // current: the next song takes its place
        assertEquals(1, MusicPlayer.currentIndex.value)
        assertNull(MusicPlayer.removeFromPlaylist(7))            // out of range: nothing changes
        assertNull(MusicPlayer.removeFromPlaylist(0))            // before current: index moves back
        assertEquals(3L, MusicPlayer.currentSong?.id)
        assertNull(MusicPlayer.removeFromPlaylist(1))            // after current: index kept
        assertEquals(0, MusicPlayer.currentIndex.value)
        assertNull(MusicPlayer.removeFromPlaylist(0))            // the last one: queue empty, no current
        assertEquals(-1, MusicPlayer.currentIndex.value)
        MusicPlayer.play(list[3], list, 3)
        // Removing the current last entry clamps to the new last entry, song 3, and returns it.
        assertEquals(3L, MusicPlayer.removeFromPlaylist(3)?.id)  // current at the end: clamps to the new last
    }
}
