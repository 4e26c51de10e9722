/*
 * Carries the found songs and a more-results flag, which default to an empty list and false.
 */
package music.hjfggzs.top.data.model

import kotlinx.serialization.Serializable

@Serializable
data class SearchSongsData(
    val songs: List<Song> = emptyList(),
    val hasMore: Boolean = false
)
