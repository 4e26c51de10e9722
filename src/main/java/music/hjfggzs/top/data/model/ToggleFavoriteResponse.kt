/*
 * Serializable reply holding a status code, message and favorite flag; absent JSON keys fall back
 * to defaults.
 */
package music.hjfggzs.top.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ToggleFavoriteResponse(
    val code: Int = 0,
    val msg: String = "",
    val favorite: Boolean = false
)
