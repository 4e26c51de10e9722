/*
 * Serializable reply pairing a code with a Song list and an index.
 */
package music.hjfggzs.top.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CurrentPlaylistResponse(
    val code: Int = 0,
    val data: List<Song> = emptyList(),
    @SerialName("current_index") val currentIndex: Int = 0
)
