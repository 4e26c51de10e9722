/*
 * Holds a decoded song search reply, where absent fields default to code 0 and null data.
 */
package music.hjfggzs.top.data.model

import kotlinx.serialization.Serializable

@Serializable
data class SearchSongResponse(
    val code: Int = 0,
    val data: SearchSongsData? = null
)
