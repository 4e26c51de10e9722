/*
 * Serializable reply carrying code, msg, a SongQuality list and name, artist and pic strings.
 */
package music.hjfggzs.top.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ShareInfoResponse(
    val code: Int = 0,
    val data: List<SongQuality> = emptyList(),
    val name: String = "",
    val artist: String = "",
    val pic: String = "",
    val msg: String = ""
)
