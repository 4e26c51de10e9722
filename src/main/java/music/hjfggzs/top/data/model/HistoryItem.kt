/*
 * Describes one play-history entry for kotlinx.serialization, where missing JSON keys fall back to
 * empty strings, zero or a null song.
 */
package music.hjfggzs.top.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class HistoryItem(
    val id: String = "",
    @SerialName("user_id") val userId: String = "",
    val type: String = "",
    @SerialName("item_id") @Serializable(with = FlexibleLongSerializer::class) val itemId: Long = 0,
    val data: Song? = null,
    @SerialName("played_at") val playedAt: String = ""
)
