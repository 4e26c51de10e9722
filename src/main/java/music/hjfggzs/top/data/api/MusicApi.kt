/*
 * Declares, for Retrofit, the HTTP endpoints of the app's music server as suspend functions that
 * coroutine callers await. Every route except checkUpdate is the query string "?api=name" resolved
 * against the Retrofit base URL, so the action is chosen by the api parameter and each @Query
 * argument is added next to it. Non-2xx responses surface as exceptions thrown from the suspend
 * call. No method takes a token, so any login session must be carried by the HTTP client
 * configuration rather than by these parameters. Paging parameter names differ by area: pn for
 * songs, playlists and recommendations, and p for MVs.
 */
package music.hjfggzs.top.data.api

import music.hjfggzs.top.data.model.AddHistoryBody
import music.hjfggzs.top.data.model.AddToPlaylistBody
import music.hjfggzs.top.data.model.ChangePasswordRequest
import music.hjfggzs.top.data.model.CreatePlaylistRequest
import music.hjfggzs.top.data.model.CreatePlaylistResponse
import music.hjfggzs.top.data.model.FavoritesResponse
import music.hjfggzs.top.data.model.HistoryResponse
import music.hjfggzs.top.data.model.LoginRequest
import music.hjfggzs.top.data.model.LyricsResponse
import music.hjfggzs.top.data.model.MVDetailResponse
import music.hjfggzs.top.data.model.MVHomeResponse
import music.hjfggzs.top.data.model.MyPlaylistsResponse
import music.hjfggzs.top.data.model.PlaylistDetailResponse
import music.hjfggzs.top.data.model.PlaylistHomeResponse
import music.hjfggzs.top.data.model.RecommendResponse
import music.hjfggzs.top.data.model.SearchMVResponse
import music.hjfggzs.top.data.model.SearchPlaylistResponse
import music.hjfggzs.top.data.model.SearchSongResponse
import music.hjfggzs.top.data.model.ShareInfoResponse
import music.hjfggzs.top.data.model.SimpleResponse
import music.hjfggzs.top.data.model.SongDetailResponse
import music.hjfggzs.top.data.model.SuggestResponse
import music.hjfggzs.top.data.model.ToggleFavoriteRequest
import music.hjfggzs.top.data.model.ToggleFavoriteResponse
import music.hjfggzs.top.data.model.UpdatePlaylistCoverRequest
import music.hjfggzs.top.data.model.UpdatePlaylistInfoRequest
import music.hjfggzs.top.data.model.UpdateProfileRequest
import music.hjfggzs.top.data.model.UploadResponse
import music.hjfggzs.top.data.model.UserResponse
import music.hjfggzs.top.data.model.VersionCheckResponse
import okhttp3.MultipartBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query
import retrofit2.http.Url

interface MusicApi {

    // Auth
    @POST("?api=login")
    suspend fun login(@Body body: LoginRequest): UserResponse

    /**
     * Registration sends the same LoginRequest body as login and gets back the same UserResponse
     * type.
     */
    @POST("?api=register")
    suspend fun register(@Body body: LoginRequest): UserResponse

    @GET("?api=logout")
    suspend fun logout(): SimpleResponse

    @GET("?api=user")
    suspend fun getUser(): UserResponse

    // Profile
    @POST("?api=update_profile")
    suspend fun updateProfile(@Body body: UpdateProfileRequest): UserResponse

    @POST("?api=change_password")
    suspend fun changePassword(@Body body: ChangePasswordRequest): SimpleResponse

    /**
     * Only one part is sent. Its form-field name and content type come from the MultipartBody.Part
     * that the caller builds.
     */
    @Multipart
    @POST("?api=upload")
    suspend fun uploadAvatar(@Part file: MultipartBody.Part): UploadResponse

    // Verification
    @POST("?api=send_verification_code")
    suspend fun sendVerificationCode(@Body body: Map<String, String>): SimpleResponse

    /**
     * These Map bodies are plain string keys, so the compiler cannot check the field names. A
     * missing or misspelled key is only rejected by the server, if at all.
     */
    @POST("?api=bind_email")
    suspend fun bindEmail(@Body body: Map<String, String>): SimpleResponse

    @POST("?api=send_forgot_password_code")
    suspend fun sendForgotPasswordCode(@Body body: Map<String, String>): SimpleResponse

    @POST("?api=reset_password_with_code")
    suspend fun resetPasswordWithCode(@Body body: Map<String, String>): SimpleResponse

    // Music
    @GET("?api=get_lyrics_with_source")
    suspend fun getLyrics(
        @Query("id") songId: String,
        @Query("source") source:String = "酷我音乐"
    ): LyricsResponse

    /**
     * The source default is the same literal that getLyrics, searchSong and getShareInfo use, so
     * leaving source out in any of them targets that one source. Retrofit URL-encodes the value as
     * a query parameter.
     */
    @GET("?api=get_song_with_source")
    suspend fun getSongDetail(@Query("id") songId: String
                              ,@Query("source") source:String = "酷我音乐"): SongDetailResponse

    // Search
    @GET("?api=search_with_source")
    suspend fun searchSong(
        @Query("key") keyword: String
        , @Query("pn") page: Int = 1
        ,@Query("source") source:String = "酷我音乐"
    ): SearchSongResponse

    /**
     * Suggestions take only the keyword, with no page or source parameter.
     */
    @GET("?api=search_suggest")
    suspend fun searchSuggest(@Query("key") keyword: String): SuggestResponse

    // History
    @GET("?api=history")
    suspend fun getHistory(): HistoryResponse

    @POST("?api=add_history")
    suspend fun addHistory(@Body body: AddHistoryBody): SimpleResponse

    @POST("?api=delete_history")
    suspend fun deleteHistory(@Body body: Map<String, String>): SimpleResponse

    /**
     * The POST is sent without a body; the api query parameter alone identifies the action.
     */
    @POST("?api=clear_history")
    suspend fun clearHistory(): SimpleResponse

    // Favorites
    @GET("?api=favorites")
    suspend fun getFavorites(): FavoritesResponse

    @POST("?api=toggle_favorite")
    suspend fun toggleFavorite(@Body body: ToggleFavoriteRequest): ToggleFavoriteResponse

    // Playlists
    @GET("?api=playlists")
    suspend fun getMyPlaylists(): MyPlaylistsResponse

    @GET("?api=playlist_home")
    suspend fun getPlaylistHome(@Query("pn") page: Int = 1): PlaylistHomeResponse

    @GET("?api=search_playlist")
    suspend fun searchPlaylist(
        @Query("key") keyword: String,
        @Query("pn") page: Int = 1
    ): SearchPlaylistResponse

    /**
     * Playlists are addressed by pid, not id as in the song and share calls. Page defaults to 1.
     */
    @GET("?api=playlist_detail")
    suspend fun getPlaylistDetail(
        @Query("pid") playlistId: String,
        @Query("pn") page: Int = 1
    ): PlaylistDetailResponse

    @POST("?api=create_playlist")
    suspend fun createPlaylist(@Body body: CreatePlaylistRequest): CreatePlaylistResponse

    /**
     * Importing returns the same CreatePlaylistResponse type as createPlaylist and
     * updatePlaylistInfo, so callers can handle all three results the same way.
     */
    @POST("?api=import_kuwo_playlist")
    suspend fun importKuwoPlaylist(@Body body: Map<String, String>): CreatePlaylistResponse

    @POST("?api=delete_playlist")
    suspend fun deletePlaylist(@Body body: Map<String, String>): SimpleResponse

    @POST("?api=update_playlist_cover")
    suspend fun updatePlaylistCover(@Body body: UpdatePlaylistCoverRequest): SimpleResponse

    @POST("?api=update_playlist_info")
    suspend fun updatePlaylistInfo(@Body body: UpdatePlaylistInfoRequest): CreatePlaylistResponse

    @POST("?api=add_to_playlist")
    suspend fun addToPlaylist(@Body body: AddToPlaylistBody): SimpleResponse

    @POST("?api=remove_from_playlist")
    suspend fun removeFromPlaylist(@Body body: Map<String, String>): SimpleResponse
    // MV
    @GET("?api=mv_home")
    suspend fun getMVHome(
        @Query("p") page: Int = 1
    ): MVHomeResponse

    /**
     * MV search passes its keyword as msg and its page as p, unlike searchSong and searchPlaylist,
     * which use key and pn.
     */
    @GET("?api=search_mv")
    suspend fun searchMV(
        @Query("msg") keyword: String,
        @Query("p") page: Int = 1
    ): SearchMVResponse

    /**
     * No parameter has a default, so every caller must pass the keyword, page and index. An MV is
     * looked up by the search keyword plus its page and index n, not by an id.
     */
    @GET("?api=get_mv_detail")
    suspend fun getMVDetail(
        @Query("msg") keyword: String,
        @Query("p") page: Int,
        @Query("n") index: Int
    ): MVDetailResponse
    @GET
    suspend fun checkUpdate(@Url url:String):VersionCheckResponse
    /**
     * Recommendations use pn paging starting at 1. The later share and feature-report calls send
     * all their fields, including the Int status, as query parameters.
     */
    @GET("?api=recommend")
    suspend fun getRecommend(@Query("pn") page: Int=1):RecommendResponse

    // 获取分享信息
    @GET("?api=share_info")
    suspend fun getShareInfo(
        @Query("id") id: String,
        @Query("type") type: String = "song",
        @Query("source") source: String = "酷我音乐"
    ): ShareInfoResponse

    // 功能回调上报（如分享无可用应用时）
    @GET("?api=feature_callback")
    suspend fun reportFeatureCallback(
        @Query("feature") feature: String,
        @Query("service_type") serviceType: String,
        @Query("service") service: String,
        @Query("id") id: String,
        @Query("status") status: Int
    ): SimpleResponse
}
