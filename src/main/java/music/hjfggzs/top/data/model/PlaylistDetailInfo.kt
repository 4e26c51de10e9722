/*
 * Serializable value holding one playlist's detail fields.
 */
package music.hjfggzs.top.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when keys are absent; the JSON key total_songs fills totalSongs.
 */
@Serializable
data class PlaylistDetailInfo(
    val pid: Long = 0,
    val img: String = "",
    val userName: String = "",
    val uPic: String = "",
    val name: String = "",
    @SerialName("total_songs")
    val totalSongs: Int = 0,
    val listencnt: Int = 0,
    val tag: String = ""
)
