package music.hjfggzs.top.data.model

import kotlinx.serialization.Serializable

// 新建歌单的请求（名称/描述/封面）
@Serializable
data class CreatePlaylistRequest(
    val name: String,
    val desc: String = "",
    val cover: String? = null
)
