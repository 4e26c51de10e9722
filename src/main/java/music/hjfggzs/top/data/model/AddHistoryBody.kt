package music.hjfggzs.top.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 添加播放历史请求体 */
@Serializable
data class AddHistoryBody(
    val type: String,
    @SerialName("item_id") val itemId: String,
    val data: HistorySongData,
    val source: String = "酷我音乐"
)
