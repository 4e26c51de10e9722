package music.hjfggzs.top.ui.screens

/** 设置页子页面枚举 */
enum class SettingsSubPage { Main, Appearance, Playback, DesktopLyrics, Download, Cache }
