/*
 * Serializable username and password pair; neither field has a default, so decoding requires both.
 */
package music.hjfggzs.top.data.model

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(
    val username: String,
    val password: String
)
