package music.hjfggzs.top.data.model

import kotlinx.serialization.Serializable

/**
 * MV 搜索响应
 */
@Serializable
data class SearchMVResponse(
    val code: Int = 0,
    val data: List<MVItem> = emptyList(),
    val pagination: Pagination? = null
)
