/*
 * One timed lyric line; translation and words default to null when absent.
 */
package music.hjfggzs.top.data.model

data class LyricLine(
    val time: Long,
    val text: String,
    val translation: String? = null,
    val words: List<WordTime>? = null
)
