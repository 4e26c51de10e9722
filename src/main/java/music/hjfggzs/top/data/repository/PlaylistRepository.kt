/*
 * Wraps the playlist endpoints of the shared API client: each suspend method turns its arguments
 * into a request model or a small string map and returns the server's parsed response as is. No
 * state is kept, and every call goes through getApi(), which throws if ApiClient.api is still
 * null.
 */
package music.hjfggzs.top.data.repository

import music.hjfggzs.top.data.model.AddToPlaylistBody
import music.hjfggzs.top.data.model.CreatePlaylistRequest
import music.hjfggzs.top.data.model.CreatePlaylistResponse
import music.hjfggzs.top.data.model.MyPlaylistsResponse
import music.hjfggzs.top.data.model.PlaylistSongData
import music.hjfggzs.top.data.model.SimpleResponse
import music.hjfggzs.top.data.model.Song
import music.hjfggzs.top.data.model.UpdatePlaylistCoverRequest
import music.hjfggzs.top.data.model.UpdatePlaylistInfoRequest

class PlaylistRepository {

    suspend fun getMyPlaylists(): MyPlaylistsResponse = getApi().getMyPlaylists()

    suspend fun createPlaylist(name: String, desc: String = "", cover: String? = null): CreatePlaylistResponse =
        getApi().createPlaylist(CreatePlaylistRequest(name, desc, cover))

    /**
     * 更新歌单信息和封面（封面非空时先更新封面）。
     */
    suspend fun updatePlaylist(playlistId: String, name: String, desc: String = "", cover: String? = null): CreatePlaylistResponse {
        // A null, empty or blank cover skips the cover request. Otherwise the cover is sent first,
        // and if that call throws the info update never runs. Only the info update's response is
        // returned.
        if (!cover.isNullOrBlank()) getApi().updatePlaylistCover(UpdatePlaylistCoverRequest(playlistId, cover))
        return getApi().updatePlaylistInfo(UpdatePlaylistInfoRequest(playlistId, name, desc))
    }

    /**
     * The argument is sent untouched under playlist_id, with no parsing on this side.
     */
    suspend fun importKuwoPlaylist(playlistIdOrUrl: String): CreatePlaylistResponse =
        getApi().importKuwoPlaylist(mapOf("playlist_id" to playlistIdOrUrl))

    suspend fun deletePlaylist(playlistId: String): SimpleResponse =
        getApi().deletePlaylist(mapOf("playlist_id" to playlistId))

    /**
     * The id is rid when rid is positive, else id, so rid 0 and id 123 sends 123. The cover falls
     * back to pic only when cover is empty, not when it is blank. A blank source becomes the fixed
     * default label.
     */
    suspend fun addToPlaylist(playlistId: String, song: Song): SimpleResponse =
        getApi().addToPlaylist(
            AddToPlaylistBody(
                playlistId = playlistId,
                song = PlaylistSongData(
                    id = if (song.rid > 0) song.rid else song.id,
                    name = song.name,
                    artist = song.artist,
                    cover = song.cover.ifEmpty { song.pic },
                    type = "song",
                    source = song.source.ifBlank { "酷我音乐" }
                )
            )
        )

    suspend fun removeFromPlaylist(playlistId: String, songId: Long): SimpleResponse =
        getApi().removeFromPlaylist(mapOf("playlist_id" to playlistId, "song_id" to songId.toString()))
}
