package music.hjfggzs.top.data.model

import kotlinx.serialization.Serializable

// 更新用户资料的请求
@Serializable
data class UpdateProfileRequest(
    val nickname: String? = null,
    val avatar: String? = null
)
