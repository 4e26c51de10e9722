package music.hjfggzs.top.data.model

import kotlinx.serialization.Serializable

/**
 * 歌词响应
 */

@Serializable
data class LyricsResponse(
    val msg: String = "",
    val gc: String = ""
)
