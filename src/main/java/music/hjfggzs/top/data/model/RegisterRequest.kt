package music.hjfggzs.top.data.model

import kotlinx.serialization.Serializable

/**
 * 注册请求
 */
@Serializable
data class RegisterRequest(
    val username: String,
    val password: String
)
