/*
 * Serializable reply holding code, msg and a nullable MyPlaylist, each defaulted when absent.
 */
package music.hjfggzs.top.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CreatePlaylistResponse(
    val code: Int = 0,
    val msg: String = "",
    val playlist: MyPlaylist? = null
)
