/*
 * Holds the app's fixed color constants: brand primary and secondary colors, six named accent
 * palettes, dark and light base surfaces, player gradient stops and semantic status colors. It
 * also provides an index lookup into the palettes that clamps out-of-range indexes. All values are
 * top-level vals, so they are created once and shared.
 */
@file:JvmName("ColorKt")

package music.hjfggzs.top.ui.theme

import androidx.compose.ui.graphics.Color
import kotlin.collections.first
import kotlin.collections.listOf

// ============================================================
// 颜色系统
// ============================================================

// ---- 主色 ----
val Primary = Color(0xFF1DB954)
/**
 * Each literal is ARGB, so the leading 0xFF means full opacity and the remaining six hex digits
 * are the RGB value.
 */
val PrimaryVariant = Color(0xFF169C46)
val OnPrimary = Color(0xFFFFFFFF)

// ---- 辅色 ----
val Secondary = Color(0xFF5B2D8E)
val SecondaryVariant = Color(0xFF4A1F73)

// ---- 飞鸟多彩主题 ----
val FeiniaoAccentPalettes = listOf(
    FeiniaoAccentPalette("飞鸟绿", Primary, Color(0xFF4EC9A6), Color(0xFFFFC857)),
    FeiniaoAccentPalette("海盐蓝", Color(0xFF4C8DFF), Color(0xFF63D2FF), Color(0xFF8D7BFF)),
    FeiniaoAccentPalette("樱粉", Color(0xFFFF5C93), Color(0xFFFF9FBD), Color(0xFFFFC857)),
    FeiniaoAccentPalette("日落橙", Color(0xFFFF7A45), Color(0xFFFFB86B), Color(0xFF9B7BFF)),
    FeiniaoAccentPalette("紫罗兰", Color(0xFF8B5CF6), Color(0xFFC084FC), Color(0xFF5EEAD4)),
    FeiniaoAccentPalette("黑胶灰", Color(0xFF9CA3AF), Color(0xFF6EE7B7), Color(0xFFFDE68A))
)

// ---- 暗色主题底色 ----
val DarkBackground = Color(0xFF090B10)
val DarkSurface = Color(0xFF11141B)
val DarkSurfaceVariant = Color(0xFF1B202A)
val DarkCard = Color(0xFF171B24)
val DarkDivider = Color(0xFF2A303D)

// ---- 亮色主题底色 ----
val LightBackground = Color(0xFFF7F8FC)
val LightSurface = Color(0xFFFFFFFF)
val LightSurfaceVariant = Color(0xFFF0F2F7)
val LightCard = Color(0xFFFFFFFF)

// ---- 全局渐变（播放器背景） ----
val PlayerGradientStart = Color(0xFF1A1A2E)
val PlayerGradientEnd = Color(0xFF0F0F23)

// ---- 通用语义色 ----
val ErrorRed = Color(0xFFE74C3C)
/**
 * Same value as Primary, so success states match the brand green.
 */
val SuccessGreen = Color(0xFF1DB954)
val WarningOrange = Color(0xFFF39C12)

/**
 * Clamps index into 0..lastIndex before the lookup, so out-of-range input picks an end palette: -3
 * gives the first entry and 99 gives the sixth.
 */
fun accentPalette(index: Int): FeiniaoAccentPalette =
    FeiniaoAccentPalettes.getOrElse(index.coerceIn(0, FeiniaoAccentPalettes.lastIndex)) { FeiniaoAccentPalettes.first() }
