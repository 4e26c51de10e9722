package music.hjfggzs.top.player

import music.hjfggzs.top.data.model.LyricLine
import music.hjfggzs.top.data.model.WordTime
import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * Checks LyricsParser.parse on one LRC sample. The tag line, the "ti:" line and the credit line
 * are dropped. The lines at 1.10 and 3.60 become translations of the lines just before them. The
 * short fraction "3.5" reads as 3500 ms. Inline <mm:ss> marks become per-word times, and their
 * words join into the line text "La".
 */
class LyricsParserTest {
    @Test
    fun pairsTranslationsReadsWordTimingAndDropsMetadata() {
        val lrc = """
            [ti:Song]
            [00:00.00]ti: Song
            [00:00.50]Composed by Someone
            [00:01.00]Hello world
            [00:01.10]你好世界
            [00:03.5]Good night
            [00:03.60]晚安朋友
            [00:05.00]<00:05.00>L<00:05.5>a
        """.trimIndent()
        assertEquals(
            listOf(
                LyricLine(1000, "Hello world", "你好世界"),
                LyricLine(3500, "Good night", "晚安朋友"),
                LyricLine(5000, "La", null, listOf(WordTime("L", 5000), WordTime("a", 5500)))
            ),
            LyricsParser.parse(lrc)
        )
    }
}
