/*
 * Serializable code-and-msg reply; defaults let either key be missing when decoded.
 */
package music.hjfggzs.top.data.model

import kotlinx.serialization.Serializable

@Serializable
data class SimpleResponse(
    val code: Int = 0,
    val msg: String = ""
)
