/*
 * The bar holds no state of its own. Which item looks selected comes from currentScreen, so the
 * highlight moves only once the caller switches screens after onNavigateTo.
 */
package music.hjfggzs.top.ui.navigation

import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import music.hjfggzs.top.ui.theme.LocalFeiniaoUi

/**
 * 底部导航栏：按 Screen 的声明顺序列出四个页面，当前页高亮。每次点击都交给 onNavigateTo。
 */
@Composable
fun BottomNavBar(
    currentScreen: Screen,
    onNavigateTo: (Screen) -> Unit
) {
    // The container is translucent, with its alpha taken from the theme's glassAlpha.
    NavigationBar(
        containerColor = MaterialTheme.colorScheme.surfaceContainer.copy(alpha = LocalFeiniaoUi.current.glassAlpha)
    ) {
        Screen.entries.forEach { screen ->
            NavigationBarItem(
                selected = screen == currentScreen,
                onClick = { onNavigateTo(screen) },
                icon = { Icon(screen.icon, contentDescription = null) },
                label = { Text(screen.title) }
            )
        }
    }
}
