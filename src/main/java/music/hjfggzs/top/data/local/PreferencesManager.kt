/*
 * Stores the signed-in user's profile and the search history in one SharedPreferences file. The
 * "logged_in" flag gates getSavedUser, so clearUser signs out by removing it along with the
 * profile. The search history is one newline-joined string, newest first, with duplicates matched
 * without regard to case.
 */
package music.hjfggzs.top.data.local

import android.content.Context
import music.hjfggzs.top.data.model.User

/**
 * 本地偏好设置管理
 */
class PreferencesManager(context: Context) {

    private val prefs = context.getSharedPreferences("feiniao_music", Context.MODE_PRIVATE)

    fun saveUser(user: User) {
        prefs.edit()
            .putString("user_id", user.id)
            .putString("username", user.username)
            .putString("nickname", user.nickname)
            .putString("avatar", user.avatar)
            .putBoolean("logged_in", true)
            .apply()
    }

    fun getSavedUser(): User? {
        // Without the flag this returns null, even if profile strings are still stored.
        if (!prefs.getBoolean("logged_in", false)) return null
        return User(
            id = prefs.getString("user_id", "") ?: "",
            username = prefs.getString("username", "") ?: "",
            nickname = prefs.getString("nickname", "") ?: "",
            avatar = prefs.getString("avatar", "") ?: ""
        )
    }

    fun getSearchHistory(): List<String> {
        // Splitting an absent or empty value yields one blank entry, which the filter drops,
        // giving an empty list.
        return (prefs.getString("search_history", "") ?: "")
            .split("\n")
            .map { it.trim() }
            .filter { it.isNotEmpty() }
    }

    fun saveSearchKeyword(keyword: String, maxCount: Int = 12) {
        val normalized = keyword.trim()
        if (normalized.isEmpty()) return
        // Example: with history ["Jay", "rock"], saving " jay " gives ["jay", "rock"]. The keyword
        // is trimmed and moved to the front, the older case variant is dropped, and anything past
        // maxCount (12) is cut.
        val updated = (listOf(normalized) + getSearchHistory().filterNot { it.equals(normalized, ignoreCase = true) })
            .take(maxCount)
        prefs.edit().putString("search_history", updated.joinToString("\n")).apply()
    }

    fun clearSearchHistory() {
        prefs.edit().remove("search_history").apply()
    }

    fun clearUser() {
        prefs.edit()
            .remove("user_id")
            .remove("username")
            .remove("nickname")
            .remove("avatar")
            .remove("logged_in")
            .apply()
    }

    fun removeSearchKeyword(keyword: String) {
        // The list is written back even when nothing matched.
        val updated = getSearchHistory().filterNot { it.equals(keyword.trim(), ignoreCase = true) }
        prefs.edit().putString("search_history", updated.joinToString("\n")).apply()
    }
}
