package music.hjfggzs.top.data.model

import kotlinx.serialization.Serializable

/**
 * 版本检查响应
 */
@Serializable
data class VersionCheckResponse(
    val code: Int = 0,
    val data: VersionCheckData? = null
)
