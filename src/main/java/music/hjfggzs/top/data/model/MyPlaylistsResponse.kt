package music.hjfggzs.top.data.model

import kotlinx.serialization.Serializable

/**
 * A missing code decodes as 0 and missing data as an empty list.
 */
@Serializable
data class MyPlaylistsResponse(
    val code: Int = 0,
    val data: List<MyPlaylist> = emptyList()
)
