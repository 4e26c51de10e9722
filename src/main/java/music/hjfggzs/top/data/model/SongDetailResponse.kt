/*
 * Deserialized song detail: a cover image URL and its quality entries, both defaulting to empty.
 */
package music.hjfggzs.top.data.model

import kotlinx.serialization.Serializable

@Serializable
data class SongDetailResponse(
    /** 封面图 URL */
    val pic: String = "",
    /** 可用的音质列表 */
    val data: List<SongQuality> = emptyList()
)
