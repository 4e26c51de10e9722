/*
 * A serializable song record; every field has a default, so kotlinx.serialization can decode input
 * that leaves any of them out.
 */
package music.hjfggzs.top.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * rid and id are decoded through FlexibleLongSerializer, and apiId is read from the "api_id" key.
 */
@Serializable
data class Song(
    @Serializable(with = FlexibleLongSerializer::class) val rid: Long = 0,
    @Serializable(with = FlexibleLongSerializer::class) val id: Long = 0,
    val name: String = "",
    val artist: String = "",
    val pic: String = "",
    val cover: String = "",
    val duration: Int = 0,
    val type: String = "song",
    val source: String = "酷我音乐",
    @SerialName("api_id") val apiId: String = ""
)
