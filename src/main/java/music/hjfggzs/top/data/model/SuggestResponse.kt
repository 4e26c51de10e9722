/*
 * Serializable reply of a code and string list; fields absent from the JSON decode as 0 and empty.
 */
package music.hjfggzs.top.data.model

import kotlinx.serialization.Serializable

@Serializable
data class SuggestResponse(
    val code: Int = 0,
    val data: List<String> = emptyList()
)
