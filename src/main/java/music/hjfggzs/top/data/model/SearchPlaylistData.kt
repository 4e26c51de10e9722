/*
 * Serializable search payload: a string total plus Playlist entries, defaulting to "0" and an
 * empty list when absent.
 */
package music.hjfggzs.top.data.model

import kotlinx.serialization.Serializable

@Serializable
data class SearchPlaylistData(
    val total: String = "0",
    val list: List<Playlist> = emptyList()
)
