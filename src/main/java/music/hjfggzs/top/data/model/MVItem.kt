/*
 * Describes one music-video result decoded with kotlinx.serialization. Every field has a default,
 * so absent keys decode as empty or zero, and three snake_case keys are mapped by SerialName.
 */
package music.hjfggzs.top.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * searchKeyword and searchPage are var, so they can be set after decoding.
 */
@Serializable
data class MVItem(
    val name: String = "",
    val artist: String = "",
    val pic: String = "",
    val duration: Int = 0,
    val songTimeMinutes: String = "",
    val mvPlayCnt: Int = 0,
    val artistid: Long = 0,
    @SerialName("search_id")
    val searchId: Long = 0,
    @SerialName("detail_page")
    val detailPage: String = "",
    val index: Int = 0,
    @SerialName("global_index")
    val globalIndex: Int = 0,
    var searchKeyword: String = "",
    var searchPage: Int = 0
)
