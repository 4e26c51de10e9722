/*
 * Serializable history entry; every field has a default, so incomplete encoded data still decodes.
 */
package music.hjfggzs.top.data.model

import kotlinx.serialization.Serializable

@Serializable
data class HistorySongData(
    val id: Long = 0,
    val name: String = "",
    val artist: String = "",
    val cover: String = "",
    val type: String = "song",
    val source: String = "酷我音乐"
)
