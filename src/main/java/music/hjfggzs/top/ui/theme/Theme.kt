/*
 * Builds the app's Material 3 theme from user settings. The color scheme comes from the system's
 * dynamic colors on Android 12+ when requested, and otherwise from an accent-based dark or light
 * palette. Corner shapes scale from one base radius, and a clamped glass alpha is published
 * through a composition local. The theme also makes the status and navigation bars transparent,
 * with icon contrast following the dark flag.
 */
package music.hjfggzs.top.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.google.accompanist.systemuicontroller.rememberSystemUiController

/**
 * Static local: readers outside any provider get the default config, and providing a new value
 * recomposes the whole subtree, not only the readers.
 */
val LocalFeiniaoUi = staticCompositionLocalOf { FeiniaoUiConfig() }

/**
 * The primary container is the accent seed at 22% alpha, so it shows as a tint over the dark
 * surfaces instead of a solid block.
 */
private fun buildDarkColorScheme(accentIndex: Int): ColorScheme {
    val palette = accentPalette(accentIndex)
    return darkColorScheme(
        primary = palette.seed,
        onPrimary = Color.White,
        primaryContainer = palette.seed.copy(alpha = 0.22f),
        onPrimaryContainer = Color(0xFFEAFBF0),
        secondary = palette.secondary,
        tertiary = palette.tertiary,
        background = DarkBackground,
        onBackground = Color(0xFFF5F7FA),
        surface = DarkSurface,
        onSurface = Color(0xFFF5F7FA),
        surfaceVariant = DarkSurfaceVariant,
        onSurfaceVariant = Color(0xFFB7BECC),
        error = ErrorRed,
        outline = DarkDivider,
        outlineVariant = Color(0xFF343B4A),
        surfaceContainer = DarkCard,
        surfaceContainerHigh = Color(0xFF202633),
        surfaceContainerHighest = Color(0xFF2A3140)
    )
}

/**
 * Same slot mapping as the dark scheme, but the container alpha is lighter at 16% and the text
 * colors are near-black.
 */
private fun buildLightColorScheme(accentIndex: Int): ColorScheme {
    val palette = accentPalette(accentIndex)
    return lightColorScheme(
        primary = palette.seed,
        onPrimary = Color.White,
        primaryContainer = palette.seed.copy(alpha = 0.16f),
        onPrimaryContainer = Color(0xFF102017),
        secondary = palette.secondary,
        tertiary = palette.tertiary,
        background = LightBackground,
        onBackground = Color(0xFF151820),
        surface = LightSurface,
        onSurface = Color(0xFF151820),
        surfaceVariant = LightSurfaceVariant,
        onSurfaceVariant = Color(0xFF657084),
        error = ErrorRed,
        outline = Color(0xFFD8DDE8),
        outlineVariant = Color(0xFFE3E7EF),
        surfaceContainer = Color(0xFFFFFFFF),
        surfaceContainerHigh = Color(0xFFF1F3F8),
        surfaceContainerHighest = Color(0xFFE8EBF2)
    )
}

// All shape sizes scale from one base radius chosen by the corner level.
private fun appShapes(cornerLevel: Int): Shapes {
    // Out-of-range levels clamp to the nearest end, so -3 gives 12dp and 7 gives 30dp.
    val base = when (cornerLevel.coerceIn(0, 2)) {
        0 -> 12.dp
        1 -> 20.dp
        else -> 30.dp
    }
    // For level 1 (base 20dp), the sizes are 9, 13, 20, 27 and 36dp.
    return Shapes(
        extraSmall = RoundedCornerShape(base * 0.45f),
        small = RoundedCornerShape(base * 0.65f),
        medium = RoundedCornerShape(base),
        large = RoundedCornerShape(base * 1.35f),
        extraLarge = RoundedCornerShape(base * 1.8f)
    )
}

@Composable
fun FeiniaoMusicTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    accentIndex: Int = 0,
    dynamicColor: Boolean = false,
    cornerLevel: Int = 1,
    glassAlpha: Float = 0.72f,
    content: @Composable () -> Unit
) {
    val context = LocalContext.current
    // Dynamic color needs both the flag and API 31+; on older devices the flag is ignored and the
    // accent palette applies. Under dynamic color, accentIndex has no effect.
    val colorScheme = when {
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }
        darkTheme -> buildDarkColorScheme(accentIndex)
        else -> buildLightColorScheme(accentIndex)
    }

    val systemUiController = rememberSystemUiController()
    // Runs after every successful composition, so the bar icons follow darkTheme whenever it
    // changes. Dark icons are used on light themes.
    SideEffect {
        systemUiController.setStatusBarColor(
            color = Color.Transparent,
            darkIcons = !darkTheme
        )
        // Turning off contrast enforcement stops the system adding its own scrim, so the
        // navigation bar stays transparent.
        systemUiController.setNavigationBarColor(
            color = Color.Transparent,
            darkIcons = !darkTheme,
            navigationBarContrastEnforced = false
        )
    }

    // The alpha is clamped to 0.35..1, so 0.1 becomes 0.35 and 1.4 becomes 1.
    CompositionLocalProvider(LocalFeiniaoUi provides FeiniaoUiConfig(glassAlpha = glassAlpha.coerceIn(0.35f, 1f))) {
        MaterialTheme(
            colorScheme = colorScheme,
            shapes = appShapes(cornerLevel),
            typography = Typography(),
            content = content
        )
    }
}
