/*
 * Serializable request body pairing a type string with a Song payload; itemId is written and read
 * under the JSON key item_id.
 */
package music.hjfggzs.top.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ToggleFavoriteRequest(
    val type: String,
    @SerialName("item_id") val itemId: String,
    val data: Song
)
