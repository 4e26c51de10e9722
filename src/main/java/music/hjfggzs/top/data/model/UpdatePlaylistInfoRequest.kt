package music.hjfggzs.top.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// 更新歌单信息的请求（名称/描述）
@Serializable
data class UpdatePlaylistInfoRequest(
    @SerialName("playlist_id") val playlistId: String,
    val name: String,
    val desc: String = ""
)
