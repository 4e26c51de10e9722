/*
 * One serializable quality entry: a direct song URL plus string metadata, all defaulting to empty.
 */
package music.hjfggzs.top.data.model

import kotlinx.serialization.Serializable

@Serializable
data class SongQuality(
    /** 歌曲直链 */
    val url: String = "",
    val ts: String = "",
    val size: String = "",
    val type: String = ""
)
