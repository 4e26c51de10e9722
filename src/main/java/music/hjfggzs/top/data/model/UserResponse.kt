/*
 * Serializable response envelope where missing fields decode to their defaults, so user is null
 * when the key is omitted.
 */
package music.hjfggzs.top.data.model

import kotlinx.serialization.Serializable

@Serializable
data class UserResponse(
    val code: Int = 0,
    val msg: String = "",
    val user: User? = null
)
