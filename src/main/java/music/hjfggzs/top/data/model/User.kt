package music.hjfggzs.top.data.model

import kotlinx.serialization.Serializable

/**
 * 用户信息；缺少的键解码为空字符串
 */
@Serializable
data class User(
    val id: String = "",
    val username: String = "",
    val nickname: String = "",
    val avatar: String = ""
)
