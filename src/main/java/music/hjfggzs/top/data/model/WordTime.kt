package music.hjfggzs.top.data.model

/**
 * 逐字歌词 - 单词时间
 */
data class WordTime(
    val word: String,
    val time: Long
)
