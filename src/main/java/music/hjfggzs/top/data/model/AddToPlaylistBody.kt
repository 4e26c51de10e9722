package music.hjfggzs.top.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 加入歌单请求体 */
@Serializable
data class AddToPlaylistBody(
    @SerialName("playlist_id") val playlistId: String,
    val song: PlaylistSongData
)
