/*
 * Gives callers one set of suspend functions for song, lyrics, search, MV, playlist,
 * feature-report and update-check requests. Each network method passes its arguments to getApi(),
 * filling in defaults where they are omitted: page 1 and the source "酷我音乐". Long song ids are
 * turned into strings before they reach the API, either by calling the String overload or by
 * calling toString() directly. songShareUrl builds its link locally through ApiClient without
 * suspending. The class keeps no state of its own, so its methods can be called in any order.
 */
package music.hjfggzs.top.data.repository

import music.hjfggzs.top.data.api.ApiClient
import music.hjfggzs.top.data.model.LyricsResponse
import music.hjfggzs.top.data.model.MVDetailResponse
import music.hjfggzs.top.data.model.MVHomeResponse
import music.hjfggzs.top.data.model.PlaylistDetailResponse
import music.hjfggzs.top.data.model.PlaylistHomeResponse
import music.hjfggzs.top.data.model.RecommendResponse
import music.hjfggzs.top.data.model.SearchMVResponse
import music.hjfggzs.top.data.model.SearchPlaylistResponse
import music.hjfggzs.top.data.model.SearchSongResponse
import music.hjfggzs.top.data.model.ShareInfoResponse
import music.hjfggzs.top.data.model.SimpleResponse
import music.hjfggzs.top.data.model.Song
import music.hjfggzs.top.data.model.SongDetailResponse
import music.hjfggzs.top.data.model.SuggestResponse
import music.hjfggzs.top.data.model.VersionCheckResponse
import music.hjfggzs.top.data.model.songIdForApi

/**
 * 音乐数据仓库
 */
class MusicRepository {

    // ==================== 推荐 ====================

    suspend fun getRecommend(page: Int = 1): RecommendResponse {
        return getApi().getRecommend(page)
    }

    // ==================== 搜索 ====================

    suspend fun searchSong(keyword: String, page: Int = 1, source: String = "酷我音乐"): SearchSongResponse {
        return getApi().searchSong(keyword, page, source)
    }

    // ==================== 歌曲 ====================

    suspend fun getSongDetail(songId: Long, source: String = "酷我音乐"): SongDetailResponse {
        // Converts the id and calls the String overload, so 123L is sent as "123" with the same
        // source.
        return getSongDetail(songId.toString(), source)
    }

    suspend fun getSongDetail(songId: String, source: String = "酷我音乐"): SongDetailResponse {
        return getApi().getSongDetail(songId, source)
    }

    suspend fun getLyrics(songId: Long, source: String = "酷我音乐"): LyricsResponse {
        return getLyrics(songId.toString(), source)
    }

    suspend fun getLyrics(songId: String, source: String = "酷我音乐"): LyricsResponse {
        return getApi().getLyrics(songId, source)
    }

    suspend fun getShareInfo(songId: Long, source: String = "酷我音乐"): ShareInfoResponse {
        // Unlike lyrics and detail, the share call takes a fixed "song" type argument, passed here
        // and in the String overload.
        return getApi().getShareInfo(songId.toString(), "song", source)
    }

    suspend fun getShareInfo(songId: String, source: String = "酷我音乐"): ShareInfoResponse {
        return getApi().getShareInfo(songId, "song", source)
    }

    fun songShareUrl(song: Song): String {
        // pic falls back to cover only when pic is empty, so a whitespace-only pic is still used.
        // Source falls back to "酷我音乐" when blank, so both "" and "  " are replaced.
        return ApiClient.songShareUrl(
            song.songIdForApi(),
            song.name,
            song.artist,
            song.pic.ifEmpty { song.cover },
            song.source.ifBlank { "酷我音乐" }
        )
    }

    // ==================== 搜索建议 ====================

    suspend fun searchSuggest(keyword: String): SuggestResponse {
        return getApi().searchSuggest(keyword)
    }

    // ==================== MV ====================

    suspend fun getMVHome(page: Int = 1): MVHomeResponse {
        return getApi().getMVHome(page)
    }

    suspend fun searchMV(keyword: String, page: Int = 1): SearchMVResponse {
        return getApi().searchMV(keyword, page)
    }

    suspend fun getMVDetail(keyword: String, page: Int, index: Int): MVDetailResponse {
        // There are no defaults here, so callers must supply page and index, which are passed on
        // unchanged.
        return getApi().getMVDetail(keyword, page, index)
    }

    // ==================== 歌单 ====================

    suspend fun getPlaylistHome(page: Int = 1): PlaylistHomeResponse {
        return getApi().getPlaylistHome(page)
    }

    suspend fun searchPlaylist(keyword: String, page: Int = 1): SearchPlaylistResponse {
        return getApi().searchPlaylist(keyword, page)
    }

    suspend fun getPlaylistDetail(pid: String, page: Int = 1): PlaylistDetailResponse {
        return getApi().getPlaylistDetail(pid, page)
    }

    // ==================== 功能回调 ====================

    suspend fun reportFeatureCallback(feature: String, serviceType: String, service: String, songId: Long, status: Int): SimpleResponse {
        // The numeric songId is sent as a string, matching how the other Long overloads in this
        // class are converted.
        return getApi().reportFeatureCallback(feature, serviceType, service, songId.toString(), status)
    }

    // ==================== 版本检查 ====================

    suspend fun checkUpdate(currentVersion: String): VersionCheckResponse {
        val baseUrl = "http://updates.example//api.php"
        // The separator is chosen so a base URL that already has a query keeps it. This base has
        // no "?", so "?" is used.
        val separator = if (baseUrl.contains("?")) "&" else "?"
        // currentVersion is appended as given, so "1.2" yields a URL ending in "?version=1.2".
        val url = "$baseUrl${separator}version=$currentVersion"
        return getApi().checkUpdate(url)
    }
}
