/*
 * Decoded response holding a code, a Song list and optional Pagination, defaulting absent fields.
 */
package music.hjfggzs.top.data.model

import kotlinx.serialization.Serializable

@Serializable
data class RecommendResponse(
    val code: Int = 0,
    val data: List<Song> = emptyList(),
    val pagination: Pagination? = null
)
