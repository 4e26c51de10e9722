/*
 * Holds a decoded MV home response with status code, message, MVItem list, and optional pagination
 * and playlist info.
 */
package music.hjfggzs.top.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON that lacks any of these keys still decodes.
 */
@Serializable
data class MVHomeResponse(
    val code: Int = 0,
    val msg: String = "",
    val data: List<MVItem> = emptyList(),
    val pagination: Pagination? = null,
    @SerialName("playlist_info") val playlistInfo: PlaylistInfo? = null
)
