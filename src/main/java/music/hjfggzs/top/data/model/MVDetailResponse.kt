package music.hjfggzs.top.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * MV 详情响应
 */

@Serializable
data class MVDetailResponse(
    val code: Int = 0,
    val name: String = "",
    val artist: String = "",
    val cover: String = "",
    @SerialName("play_url")
    val playUrl: String = "",
    @SerialName("search_id")
    val searchId: String = ""
)
