/*
 * Serializable request pairing a playlist id with a cover string, sent under the JSON key
 * playlist_id.
 */
package music.hjfggzs.top.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UpdatePlaylistCoverRequest(
    @SerialName("playlist_id") val playlistId: String,
    val cover: String
)
