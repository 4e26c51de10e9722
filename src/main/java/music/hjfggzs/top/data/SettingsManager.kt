/*
 * Stores the app's user settings in a private SharedPreferences file named "app_settings", one
 * property per stored key. Each getter reads its key on every access and falls back to a fixed
 * default, so nothing is cached in this class. Each setter writes with apply(), which updates the
 * shared in-memory preferences at once and saves to disk in the background. Some setters clamp
 * values before saving, but the getters never clamp. A value written to the same key by other code
 * therefore comes back exactly as stored.
 */
package music.hjfggzs.top.data

import android.content.Context
import android.content.SharedPreferences

class SettingsManager(context: Context) {

    /**
     * The KEY_ strings are the names stored on disk, so renaming one makes any value saved under
     * the old name unreadable, and the getter falls back to its default.
     */
    companion object {
        private const val KEY_THEME_MODE = "theme_mode"          // 0=跟随系统, 1=浅色, 2=深色
        private const val KEY_DEFAULT_QUALITY = "default_quality"
        private const val KEY_STARTUP_AUTO_PLAY = "startup_auto_play"
        private const val KEY_LAST_PLAYLIST_JSON = "last_playlist_json"
        private const val KEY_LAST_PLAY_INDEX = "last_play_index"
        private const val KEY_LAST_PLAY_POSITION = "last_play_position"

        private const val KEY_DOWNLOAD_NAMING = "download_naming"
        private const val KEY_DOWNLOAD_MAX = "download_max"
        private const val KEY_DOWNLOAD_OVERWRITE = "download_overwrite"
        private const val KEY_DOWNLOAD_METADATA = "download_metadata"
        private const val KEY_DOWNLOAD_LRC = "download_lrc"
        private const val KEY_DOWNLOAD_PATH = "download_path"

        private const val KEY_CUSTOM_BACKGROUND_URI = "custom_background_uri"
        private const val KEY_DETAIL_COVER_BACKGROUND = "detail_cover_background"
        private const val KEY_BACKGROUND_BLUR_RADIUS = "background_blur_radius"
        private const val KEY_ACCENT_THEME = "accent_theme"
        private const val KEY_DYNAMIC_COLOR = "dynamic_color"
        private const val KEY_CORNER_LEVEL = "corner_level"
        private const val KEY_GLASS_ALPHA = "glass_alpha"

        /**
         * Several stored key names here begin with "exp_" while their constant names do not, and
         * cached_song_count has no prefix, so go by the string value when looking at stored data.
         */
        private const val KEY_KEEP_CACHE = "exp_keep_cache"
        private const val KEY_PRELOAD_ENABLED = "exp_preload_enabled"
        private const val KEY_PRELOAD_PAGES = "exp_preload_pages"
        private const val KEY_AUTO_PAGINATION = "exp_auto_pagination"
        private const val KEY_CACHED_SONG_COUNT = "cached_song_count"
        private const val KEY_SAVE_LOGS = "exp_save_logs"
        private const val KEY_LOG_FOLDER = "exp_log_folder"
        private const val KEY_LOG_FOLDER_URI = "exp_log_folder_uri"

        /**
         * These public values are what themeMode stores and returns, so they must stay equal to
         * the ints already saved on devices.
         */
        const val THEME_SYSTEM = 0
        const val THEME_LIGHT = 1
        const val THEME_DARK = 2
    }

    /**
     * Android returns the same preferences object for the same name within a process, so separate
     * SettingsManager instances share state and see each other's writes at once.
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)

    /**
     * The setter does not check its value against the THEME_ constants, so any Int is stored and
     * returned as written.
     */
    var themeMode: Int
        get() = prefs.getInt(KEY_THEME_MODE, THEME_SYSTEM)
        set(value) = prefs.edit().putInt(KEY_THEME_MODE, value).apply()

    /**
     * getString is typed as nullable, so the elvis operator also gives "320k" when a null was
     * stored, not only when the key is missing.
     */
    var defaultQuality: String
        get() = prefs.getString(KEY_DEFAULT_QUALITY, "320k") ?: "320k"
        set(value) = prefs.edit().putString(KEY_DEFAULT_QUALITY, value).apply()

    var startupAutoPlay: Boolean
        get() = prefs.getBoolean(KEY_STARTUP_AUTO_PLAY, false)
        set(value) = prefs.edit().putBoolean(KEY_STARTUP_AUTO_PLAY, value).apply()

    /**
     * An empty string means nothing has been saved; this class does not check that the value is
     * valid JSON.
     */
    var lastPlaylistJson: String
        get() = prefs.getString(KEY_LAST_PLAYLIST_JSON, "") ?: ""
        set(value) = prefs.edit().putString(KEY_LAST_PLAYLIST_JSON, value).apply()

    /**
     * The index, the position and the playlist JSON are saved by separate apply() calls, so they
     * are not written together as one unit.
     */
    var lastPlayIndex: Int
        get() = prefs.getInt(KEY_LAST_PLAY_INDEX, 0)
        set(value) = prefs.edit().putInt(KEY_LAST_PLAY_INDEX, value).apply()

    var lastPlayPosition: Long
        get() = prefs.getLong(KEY_LAST_PLAY_POSITION, 0L)
        set(value) = prefs.edit().putLong(KEY_LAST_PLAY_POSITION, value).apply()

    // ----- 下载设置 -----
    var downloadNaming: Int
        get() = prefs.getInt(KEY_DOWNLOAD_NAMING, 0)
        set(value) = prefs.edit().putInt(KEY_DOWNLOAD_NAMING, value).apply()

    /**
     * Unlike preloadPages, this is not clamped, so zero or a negative number is stored as given.
     */
    var downloadMax: Int
        get() = prefs.getInt(KEY_DOWNLOAD_MAX, 3)
        set(value) = prefs.edit().putInt(KEY_DOWNLOAD_MAX, value).apply()

    var downloadOverwrite: Boolean
        get() = prefs.getBoolean(KEY_DOWNLOAD_OVERWRITE, false)
        set(value) = prefs.edit().putBoolean(KEY_DOWNLOAD_OVERWRITE, value).apply()

    var downloadMetadata: Boolean
        get() = prefs.getBoolean(KEY_DOWNLOAD_METADATA, false)
        set(value) = prefs.edit().putBoolean(KEY_DOWNLOAD_METADATA, value).apply()

    var downloadLrc: Boolean
        get() = prefs.getBoolean(KEY_DOWNLOAD_LRC, false)   // 默认关闭
        set(value) = prefs.edit().putBoolean(KEY_DOWNLOAD_LRC, value).apply()

    var downloadPath: String
        get() = prefs.getString(KEY_DOWNLOAD_PATH, "/storage/emulated/0/Download/MPDL")
            ?: "/storage/emulated/0/Download/MPDL"
        set(value) = prefs.edit().putString(KEY_DOWNLOAD_PATH, value).apply()

    // ===== 外观与背景 =====
    var customBackgroundUri: String
        get() = prefs.getString(KEY_CUSTOM_BACKGROUND_URI, "") ?: ""
        set(value) = prefs.edit().putString(KEY_CUSTOM_BACKGROUND_URI, value).apply()

    var detailCoverBackground: Boolean
        get() = prefs.getBoolean(KEY_DETAIL_COVER_BACKGROUND, true)
        set(value) = prefs.edit().putBoolean(KEY_DETAIL_COVER_BACKGROUND, value).apply()

    /**
     * Clamped only on write: 150f is saved as 100f and -5f as 0f, while the unset default is 36f.
     */
    var backgroundBlurRadius: Float
        get() = prefs.getFloat(KEY_BACKGROUND_BLUR_RADIUS, 36f)
        set(value) = prefs.edit().putFloat(KEY_BACKGROUND_BLUR_RADIUS, value.coerceIn(0f, 100f)).apply()

    /**
     * Out-of-range values are pulled to the nearest end, so 7 is saved as 5 and -1 as 0.
     */
    var accentTheme: Int
        get() = prefs.getInt(KEY_ACCENT_THEME, 0)
        set(value) = prefs.edit().putInt(KEY_ACCENT_THEME, value.coerceIn(0, 5)).apply()

    var dynamicColor: Boolean
        get() = prefs.getBoolean(KEY_DYNAMIC_COLOR, false)
        set(value) = prefs.edit().putBoolean(KEY_DYNAMIC_COLOR, value).apply()

    /**
     * The default of 1 lies inside the 0..2 range that the setter enforces.
     */
    var cornerLevel: Int
        get() = prefs.getInt(KEY_CORNER_LEVEL, 1)
        set(value) = prefs.edit().putInt(KEY_CORNER_LEVEL, value.coerceIn(0, 2)).apply()

    /**
     * The lower bound is 0.35 rather than 0, so 0.2f is saved as 0.35f; the default 0.72f is
     * already in range.
     */
    var glassAlpha: Float
        get() = prefs.getFloat(KEY_GLASS_ALPHA, 0.72f)
        set(value) = prefs.edit().putFloat(KEY_GLASS_ALPHA, value.coerceIn(0.35f, 1f)).apply()

    var keepCache: Boolean
        get() = prefs.getBoolean(KEY_KEEP_CACHE, false)
        set(v) = prefs.edit().putBoolean(KEY_KEEP_CACHE, v).apply()
    var preloadEnabled: Boolean
        get() = prefs.getBoolean(KEY_PRELOAD_ENABLED, false)
        set(v) = prefs.edit().putBoolean(KEY_PRELOAD_ENABLED,v).apply()
    /**
     * 0 is saved as 1 and 15 is saved as 10, so the stored page count stays between 1 and 10.
     */
    var preloadPages: Int
        get() = prefs.getInt(KEY_PRELOAD_PAGES, 3)
        set(v) = prefs.edit().putInt(KEY_PRELOAD_PAGES, v.coerceIn(1, 10)).apply()
    var autoPagination: Boolean
        get() = prefs.getBoolean(KEY_AUTO_PAGINATION, true)
        set(v) = prefs.edit().putBoolean(KEY_AUTO_PAGINATION, v).apply()
    /**
     * This is stored without limits. Raising it means calling get and then set, two separate
     * steps.
     */
    var cachedSongCount: Int
        get() = prefs.getInt(KEY_CACHED_SONG_COUNT, 0)
        set(v) = prefs.edit().putInt(KEY_CACHED_SONG_COUNT, v).apply()
    var saveLogs: Boolean
        get() = prefs.getBoolean(KEY_SAVE_LOGS, false)
        set(v) = prefs.edit().putBoolean(KEY_SAVE_LOGS, v).apply()
    /**
     * logFolder and logFolderUri are separate keys, and both default to an empty string. Setting
     * one does not change the other.
     */
    var logFolder: String
        get() = prefs.getString(KEY_LOG_FOLDER, "")?:""
        set(v) = prefs.edit().putString(KEY_LOG_FOLDER, v).apply()
    var logFolderUri: String
        get() = prefs.getString(KEY_LOG_FOLDER_URI, "")?:""
        set(v) = prefs.edit().putString(KEY_LOG_FOLDER_URI, v).apply()

}
