package music.hjfggzs.top.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 我创建的歌单。Every field has a default, so absent keys decode; description stays null when
 * absent and the rows then fall back to desc.
 */
@Serializable
data class MyPlaylist(
    val id: String = "",
    val name: String = "",
    val description: String? = null,
    val desc: String = "",
    val cover: String = "",
    val songs: List<Song> = emptyList(),
    @SerialName("is_public") val isPublic: Boolean = false
)
