/*
 * Serializable response envelope wrapping SearchPlaylistData with a code and message; data stays
 * null when absent.
 */
package music.hjfggzs.top.data.model

import kotlinx.serialization.Serializable

@Serializable
data class SearchPlaylistResponse(
    val code: Int = 0,
    val msg: String = "",
    val data: SearchPlaylistData? = null
)
