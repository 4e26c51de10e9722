/*
 * Decodes a playlist list response with status, message and optional pagination; the defaults let
 * absent JSON keys decode to zero, empty or null.
 */
package music.hjfggzs.top.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PlaylistHomeResponse(
    val code: Int = 0,
    val msg: String = "",
    val data: List<Playlist> = emptyList(),
    val pagination: Pagination? = null
)
