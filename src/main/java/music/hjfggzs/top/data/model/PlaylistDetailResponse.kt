/*
 * Carries a decoded playlist detail reply: status code, message, songs, optional pagination and
 * playlist info.
 */
package music.hjfggzs.top.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON that lacks any key still decodes; the playlist_info key
 * fills playlistInfo.
 */
@Serializable
data class PlaylistDetailResponse(
    val code: Int = 0,
    val msg: String = "",
    val data: List<Song> = emptyList(),
    val pagination: Pagination? = null,
    @SerialName("playlist_info") val playlistInfo: PlaylistDetailInfo? = null
)
