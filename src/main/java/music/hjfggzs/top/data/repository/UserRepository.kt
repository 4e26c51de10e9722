/*
 * Wraps the account, profile, favourite and history endpoints of the shared API client. Each
 * method turns its arguments into request models, string maps or a multipart part and returns the
 * parsed response. The only other side effect is on ApiClient's cookie store: register and login
 * clear it before sending, so a new session starts without old cookies, and logout clears it only
 * after its call returns.
 */
package music.hjfggzs.top.data.repository

import music.hjfggzs.top.data.api.ApiClient
import music.hjfggzs.top.data.model.AddHistoryBody
import music.hjfggzs.top.data.model.ChangePasswordRequest
import music.hjfggzs.top.data.model.FavoritesResponse
import music.hjfggzs.top.data.model.HistoryResponse
import music.hjfggzs.top.data.model.HistorySongData
import music.hjfggzs.top.data.model.LoginRequest
import music.hjfggzs.top.data.model.SimpleResponse
import music.hjfggzs.top.data.model.Song
import music.hjfggzs.top.data.model.ToggleFavoriteRequest
import music.hjfggzs.top.data.model.ToggleFavoriteResponse
import music.hjfggzs.top.data.model.UpdateProfileRequest
import music.hjfggzs.top.data.model.UploadResponse
import music.hjfggzs.top.data.model.UserResponse
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

class UserRepository {

    suspend fun register(username: String, password: String): UserResponse {
        ApiClient.clearCookies()
        return getApi().register(LoginRequest(username, password))
    }

    suspend fun login(username: String, password: String): UserResponse {
        ApiClient.clearCookies()
        return getApi().login(LoginRequest(username, password))
    }

    suspend fun getUser(): UserResponse = getApi().getUser()

    suspend fun logout(): SimpleResponse {
        // Logout is sent before clearing, so the request still carries the session cookies. If it
        // throws, clearCookies is skipped and the local cookies remain.
        val res = getApi().logout()
        ApiClient.clearCookies()
        return res
    }

    suspend fun updateProfile(nickname: String, avatar: String): UserResponse =
        getApi().updateProfile(UpdateProfileRequest(nickname, avatar))

    suspend fun changePassword(oldPassword: String, newPassword: String): SimpleResponse =
        getApi().changePassword(ChangePasswordRequest(oldPassword, newPassword))

    suspend fun sendVerificationCode(email: String): SimpleResponse =
        getApi().sendVerificationCode(mapOf("email" to email))

    suspend fun bindEmail(email: String, code: String): SimpleResponse =
        getApi().bindEmail(mapOf("email" to email, "code" to code))

    suspend fun sendForgotPasswordCode(email: String): SimpleResponse =
        getApi().sendForgotPasswordCode(mapOf("email" to email))

    suspend fun resetPasswordWithForgotCode(email: String, code: String, newPassword: String): SimpleResponse =
        getApi().resetPasswordWithCode(mapOf("email" to email, "code" to code, "new_password" to newPassword))

    /**
     * The bytes become a form part named file. An unparsable mimeType yields a null media type
     * rather than an error. The defaults label the upload as a JPEG named avatar.jpg.
     */
    suspend fun uploadAvatar(bytes: ByteArray, fileName: String = "avatar.jpg", mimeType: String = "image/jpeg"): UploadResponse {
        val body = bytes.toRequestBody(mimeType.toMediaTypeOrNull())
        val part = MultipartBody.Part.createFormData("file", fileName, body)
        return getApi().uploadAvatar(part)
    }

    suspend fun getFavorites(): FavoritesResponse = getApi().getFavorites()

    /**
     * itemId is sent as a decimal string and is independent of the song's own ids. The copy forces
     * type to song and replaces a blank source with the default label; the caller's Song object is
     * not modified.
     */
    suspend fun toggleFavorite(itemId: Long, song: Song): ToggleFavoriteResponse =
        getApi().toggleFavorite(
            ToggleFavoriteRequest(
                type = "song",
                itemId = itemId.toString(),
                data = song.copy(type = "song", source = song.source.ifBlank { "酷我音乐" })
            )
        )

    suspend fun getHistory(): HistoryResponse = getApi().getHistory()

    /**
     * Only the top-level source gets the blank-to-default fallback, while data is sent unchanged.
     * A blank data.source therefore stays blank inside data but appears as the default label
     * beside it.
     */
    suspend fun addHistory(type: String, itemId: Long, data: HistorySongData): SimpleResponse =
        getApi().addHistory(
            AddHistoryBody(
                type = type,
                itemId = itemId.toString(),
                data = data,
                source = data.source.ifBlank { "酷我音乐" }
            )
        )

    suspend fun clearHistory(): SimpleResponse = getApi().clearHistory()

    /**
     * The same historyId is sent under both id and history_id, with item_id as a decimal string.
     * For example, historyId "a" and itemId 42 give id=a, history_id=a, item_id=42.
     */
    suspend fun deleteHistory(historyId: String, itemId: Long): SimpleResponse =
        getApi().deleteHistory(
            mapOf(
                "id" to historyId,
                "history_id" to historyId,
                "item_id" to itemId.toString()
            )
        )
}
