/*
 * Holds a playlist id and its MV count read from the JSON key total_mvs; both default to zero when
 * the key is absent.
 */
package music.hjfggzs.top.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PlaylistInfo(
    val pid: Long = 0,
    @SerialName("total_mvs")
    val totalMvs: Int = 0
)
