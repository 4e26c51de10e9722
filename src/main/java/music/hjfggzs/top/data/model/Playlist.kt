/*
 * Holds one playlist decoded by kotlinx.serialization; every property has a default, so keys
 * absent from the input decode as empty strings or zero.
 */
package music.hjfggzs.top.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Counts such as favorcnt and listencnt are kept as strings, so callers must parse them before
 * doing arithmetic.
 */
@Serializable
data class Playlist(
    val id: String = "",
    val name: String = "",
    val img: String = "",
    val uname: String = "",
    val uid: String = "",
    val favorcnt: String = "",
    val listencnt: String = "",
    val total: String = "",
    @SerialName("total_songs") val totalSongs: String = "",
    val desc: String = "",
    val index: Int = 0,
    @SerialName("global_index") val globalIndex: Int = 0
)
