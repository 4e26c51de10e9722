/*
 * Maps each Screen value to its composable page, in the shape of an AnimatedContent content
 * lambda, and hands the shared view models to each page. Navigation state lives in caller-owned
 * snapshot state: currentScreen holds the visible screen, screenBackStack records screens left for
 * Search, and Home and Search both toggle isMVFullScreen. Home pushes the current screen before
 * switching to Search, and Search's exit pops it, so the two steps must stay paired.
 */
package music.hjfggzs.top

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList

import music.hjfggzs.top.ui.navigation.Screen
import music.hjfggzs.top.ui.screens.HomeScreen
import music.hjfggzs.top.ui.screens.LibraryScreen
import music.hjfggzs.top.ui.screens.ProfileScreen
import music.hjfggzs.top.ui.screens.SearchScreen
import music.hjfggzs.top.viewmodel.HomeViewModel
import music.hjfggzs.top.viewmodel.LibraryViewModel
import music.hjfggzs.top.viewmodel.PlayerViewModel
import music.hjfggzs.top.viewmodel.SearchViewModel
import music.hjfggzs.top.viewmodel.UserViewModel

class MainAppScreenContent(
    private val homeVM: HomeViewModel,
    private val playerVM: PlayerViewModel,
    private val libraryVM: LibraryViewModel,
    private val searchVM: SearchViewModel,
    private val userVM: UserViewModel,
    private val onThemeChanged: () -> Unit,
    private val isMVFullScreen: MutableState<Boolean>,
    private val screenBackStack: SnapshotStateList<Screen>,
    private val currentScreen: MutableState<Screen>,
    private val isLoggedIn: State<Boolean>,
) : @Composable (AnimatedContentScope, Screen) -> Unit {
    @Composable
    override fun invoke(animatedScope: AnimatedContentScope, screen: Screen) {
        // Any screen other than the four listed here renders nothing.
        when (screen) {
            // isMVFullScreen is read during composition, so setting it through the callback
            // recomposes Home.
            Screen.Home -> HomeScreen(
                homeViewModel = this.homeVM,
                playerVM = this.playerVM,
                libraryVM = this.libraryVM,
                isMVFullScreen = isMVFullScreen.value,
                onMVFullScreenChange = { isMVFullScreen.value = it },
                onNavigateToSearch = { 
                    screenBackStack.add(currentScreen.value)
                    currentScreen.value = Screen.Search 
                }
            )
            // Reading isLoggedIn.value here makes this content recompose when the login state
            // changes.
            Screen.Library -> LibraryScreen(this.libraryVM, this.isLoggedIn.value, this.playerVM)
            Screen.Search -> SearchScreen(
                searchVM = this.searchVM, 
                playerVM = this.playerVM,
                libraryVM = this.libraryVM,
                onMVFullScreenChange = { isMVFullScreen.value = it },
                onExit = { 
                    if (screenBackStack.isNotEmpty()) {
                        // Pops the latest entry: with a stack of [Home], exiting Search shows Home
                        // and leaves the stack empty.
                        currentScreen.value = screenBackStack.removeAt(screenBackStack.lastIndex)
                    } else {
                        // An empty stack, as when Search was reached without Home's push, falls
                        // back to Home.
                        currentScreen.value = Screen.Home
                    }
                }
            )
            Screen.Profile -> ProfileScreen(userVM, libraryVM, playerVM, onThemeChanged)
            else -> Unit
        }
    }
}
