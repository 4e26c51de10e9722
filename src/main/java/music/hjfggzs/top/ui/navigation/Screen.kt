/*
 * Enumerates four top-level screens, each carrying a display title string and a Material icon
 * vector for that screen.
 */
package music.hjfggzs.top.ui.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Entry order here fixes each screen's ordinal and its position in entries.
 */
enum class Screen(val title: String, val icon: ImageVector) {
    Home("首页", Icons.Default.Home),
    Search("搜索", Icons.Default.Search),
    Library("歌单", Icons.Default.LibraryMusic),
    Profile("我的", Icons.Default.Person)
}
