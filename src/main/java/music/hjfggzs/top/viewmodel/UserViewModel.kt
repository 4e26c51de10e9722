/*
 * Holds the signed-in user and login state for the UI, exposing them as read-only state flows
 * backed by private mutable flows. Each action launches a coroutine in viewModelScope that calls
 * UserRepository and treats code 200 with a non-null user as success. On success it copies the
 * returned user into PreferencesManager, so the next start can restore it. Construction restores
 * the saved user at once and then asks the server to confirm it. Results and errors reach the UI
 * through the single message flow, which keeps its value until clearMessage or another action
 * replaces it.
 */
package music.hjfggzs.top.viewmodel

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import music.hjfggzs.top.data.local.PreferencesManager
import music.hjfggzs.top.data.model.User
import music.hjfggzs.top.data.repository.UserRepository

class UserViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Each UserViewModel builds its own UserRepository and PreferencesManager, and the preferences
     * are tied to the application context rather than an activity.
     */
    private val userRepo = UserRepository()
    private val prefs = PreferencesManager(application)

    private val _user = MutableStateFlow<User?>(null)
    val user: StateFlow<User?> = _user.asStateFlow()

    private val _isLoggedIn = MutableStateFlow(false)
    val isLoggedIn: StateFlow<Boolean> = _isLoggedIn.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    /**
     * Holds one pending user-facing text at a time. A later action overwrites an unshown message,
     * and null means there is nothing to show.
     */
    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message.asStateFlow()

    /**
     * Runs on construction, so any saved user is already in user before the first collector reads
     * it.
     */
    init {
        checkLoginStatus()
    }

    /**
     * Shows the cached user at once, then lets the server decide. A successful getUser replaces
     * the cache. A non-success response signs out only if the logged-in flag is set. An exception
     * leaves the cached state untouched, so an offline start stays signed in.
     */
    private fun checkLoginStatus() {
        val localUser = prefs.getSavedUser()
        if (localUser != null) {
            _user.value = localUser
            _isLoggedIn.value = true
        }

        // Async verify with server
        viewModelScope.launch {
            try {
                val response = userRepo.getUser()
                if (response.code == 200 && response.user != null) {
                    _user.value = response.user
                    _isLoggedIn.value = true
                    prefs.saveUser(response.user)
                } else if (_isLoggedIn.value) {
                    // Session expired
                    prefs.clearUser()
                    // Preferences are cleared before the in-memory state, so a process death
                    // between these steps still starts signed out next time.
                    _user.value = null
                    _isLoggedIn.value = false
                }
            } catch (_: Exception) {
                // Keep local state on error
            }
        }
    }

    /**
     * Blank input sets a message and returns without launching, so no request is sent and
     * isLoading never changes. A whitespace-only username such as three spaces counts as blank.
     */
    fun login(username: String, password: String) {
        if (username.isBlank() || password.isBlank()) {
            _message.value = "请填写用户名和密码"
            return
        }

        viewModelScope.launch {
            // Set inside the coroutine and reset in finally, so the loading flag clears on
            // success, on server rejection and on exceptions alike.
            _isLoading.value = true
            try {
                val response = userRepo.login(username, password)
                if (response.code == 200 && response.user != null) {
                    _user.value = response.user
                    _isLoggedIn.value = true
                    _message.value = "登录成功"
                    prefs.saveUser(response.user)
                } else {
                    // On rejection the server's msg is shown as it is, even if empty; the later
                    // actions fall back to a default text instead.
                    _message.value = response.msg
                }
            } catch (e: Exception) {
                _message.value = "登录失败: ${e.message}"
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * Follows login step for step, so a successful registration also signs the user in and saves
     * them.
     */
    fun register(username: String, password: String) {
        if (username.isBlank() || password.isBlank()) {
            _message.value = "请填写用户名和密码"
            return
        }

        viewModelScope.launch {
            _isLoading.value = true
            try {
                val response = userRepo.register(username, password)
                if (response.code == 200 && response.user != null) {
                    _user.value = response.user
                    _isLoggedIn.value = true
                    _message.value = "注册成功"
                    prefs.saveUser(response.user)
                } else {
                    _message.value = response.msg
                }
            } catch (e: Exception) {
                _message.value = "注册失败: ${e.message}"
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * Local state is cleared after the remote call whether it returns or throws, so a failing
     * server call still ends signed out locally.
     */
    fun logout() {
        viewModelScope.launch {
            try {
                userRepo.logout()
            } catch (_: Exception) {
                // Still clear local state on error
            }
            prefs.clearUser()
            _user.value = null
            _isLoggedIn.value = false
        }
    }

    /**
     * A null avatar is sent as an empty string through orEmpty. This path does not touch isLoading
     * or isLoggedIn.
     */
    fun updateProfile(nickname: String, avatar: String? = null) {
        viewModelScope.launch {
            try {
                val response = userRepo.updateProfile(nickname, avatar.orEmpty())
                if (response.code == 200 && response.user != null) {
                    _user.value = response.user
                    _message.value = "更新成功"
                    prefs.saveUser(response.user)
                } else {
                    _message.value = response.msg.ifEmpty { "更新失败" }
                }
            } catch (e: Exception) {
                _message.value = "更新失败: ${e.message}"
            }
        }
    }

    /**
     * Uploads a new avatar only when avatarUri is non-null, and otherwise reuses the current
     * user's avatar URL. The profile update runs only after that URL is settled.
     */
    fun uploadAvatarAndUpdateProfile(nickname: String, avatarUri: Uri?) {
        viewModelScope.launch {
            _isLoading.value = true
            try {
                var avatarUrl: String? = _user.value?.avatar

                if (avatarUri != null) {
                    val app = getApplication<Application>()
                    // Falls back to image/jpeg when the resolver reports no type.
                    val mimeType = app.contentResolver.getType(avatarUri) ?: "image/jpeg"
                    // Reads the whole image into memory. A null stream or zero bytes stops the
                    // action before any network call.
                    val bytes = app.contentResolver.openInputStream(avatarUri)?.use { it.readBytes() }
                    if (bytes == null || bytes.isEmpty()) {
                        _message.value = "头像读取失败"
                        // return@launch ends the coroutine but still runs the finally block, so
                        // isLoading is reset.
                        return@launch
                    }

                    // Substring matching picks the extension: image/png gives png, image/webp
                    // gives webp, and any other type is named jpg while mimeType is sent
                    // unchanged.
                    val ext = when {
                        mimeType.contains("png") -> "png"
                        mimeType.contains("webp") -> "webp"
                        else -> "jpg"
                    }

                    val uploadResponse = userRepo.uploadAvatar(
                        bytes = bytes,
                        fileName = "avatar.$ext",
                        mimeType = mimeType
                    )

                    // A 200 with a blank url counts as failure, so an upload can never set the
                    // profile's avatar to an empty value.
                    if (uploadResponse.code == 200 && uploadResponse.url.isNotBlank()) {
                        avatarUrl = uploadResponse.url
                    } else {
                        _message.value = uploadResponse.msg.ifEmpty { "头像上传失败" }
                        return@launch
                    }
                }

                // With no prior avatar and no new upload, avatarUrl is null and is sent as an
                // empty string.
                val response = userRepo.updateProfile(nickname, avatarUrl.orEmpty())
                if (response.code == 200 && response.user != null) {
                    _user.value = response.user
                    prefs.saveUser(response.user)
                    _message.value = "更新成功"
                } else {
                    _message.value = response.msg.ifEmpty { "更新失败" }
                }
            } catch (e: Exception) {
                _message.value = "更新失败: ${e.message}"
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * Lets the same text be shown again later, because StateFlow ignores an assignment equal to
     * its current value.
     */
    fun clearMessage() {
        _message.value = null
    }

    /**
     * Only the response code decides success here, and user and login state are not changed.
     */
    fun changePassword(oldPassword: String, newPassword: String) {
        viewModelScope.launch {
            try {
                val response = userRepo.changePassword(oldPassword, newPassword)
                _message.value = if (response.code == 200) "密码修改成功" else response.msg.ifEmpty { "修改失败" }
            } catch (e: Exception) {
                _message.value = "修改失败: ${e.message}"
            }
        }
    }

    /**
     * Success is judged by code alone. On failure the server msg becomes the message, or a default
     * text when msg is empty.
     */
    fun sendVerificationCode(email: String) {
        viewModelScope.launch {
            try {
                val response = userRepo.sendVerificationCode(email)
                _message.value = if (response.code == 200) "验证码已发送" else response.msg.ifEmpty { "发送失败" }
            } catch (e: Exception) {
                _message.value = "发送失败: ${e.message}"
            }
        }
    }

    /**
     * Binding does not refresh user, so the held user stays as it was until the next getUser or
     * profile response.
     */
    fun bindEmail(email: String, code: String) {
        viewModelScope.launch {
            try {
                val response = userRepo.bindEmail(email, code)
                _message.value = if (response.code == 200) "绑定成功" else response.msg.ifEmpty { "绑定失败" }
            } catch (e: Exception) {
                _message.value = "绑定失败: ${e.message}"
            }
        }
    }

    /**
     * The success or server text goes to onResult instead of the message flow, but an exception
     * still goes to message, so a caller sees errors only there.
     */
    fun sendForgotPasswordCode(email: String, onResult: (String) -> Unit) {
        viewModelScope.launch {
            try {
                val response = userRepo.sendForgotPasswordCode(email)
                onResult(if (response.code == 200) "验证码已发送" else response.msg.ifEmpty { "发送失败" })
            } catch (e: Exception) {
                _message.value = "发送失败: ${e.message}"
            }
        }
    }

    /**
     * A successful reset only reports a message; the current session and the saved user are left
     * in place.
     */
    fun resetPasswordWithForgotCode(email: String, code: String, newPassword: String) {
        viewModelScope.launch {
            try {
                val response = userRepo.resetPasswordWithForgotCode(email, code, newPassword)
                _message.value = if (response.code == 200) "密码重置成功，请重新登录" else response.msg.ifEmpty { "重置失败" }
            } catch (e: Exception) {
                _message.value = "重置失败: ${e.message}"
            }
        }
    }
}
