/*
 * Serializable playlist entry whose defaults let kotlinx.serialization decode input that lacks any
 * field.
 */
package music.hjfggzs.top.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PlaylistSongData(
    val id: Long = 0,
    val name: String = "",
    val artist: String = "",
    val cover: String = "",
    val type: String = "song",
    val source: String = "酷我音乐"
)
