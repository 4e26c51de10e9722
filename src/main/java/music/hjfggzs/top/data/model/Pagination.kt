package music.hjfggzs.top.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 分页信息；缺少的键按第 1 页、共 1 页解码
 */
@Serializable
data class Pagination(
    @SerialName("current_page") val currentPage: Int = 1,
    @SerialName("total_pages") val totalPages: Int = 1
)
