/*
 * Sets the preload page count to the value given at construction, mirrors it into the screen state
 * and the settings manager, then hides the preload dialog.
 */
package music.hjfggzs.top.ui.screens

import androidx.compose.runtime.MutableState
import music.hjfggzs.top.data.SettingsManager

internal class SelectPreloadPagesAction(

    private val pages: Int,

    private val settingsManager: SettingsManager,

    private val preloadPagesState: MutableState<Int>,

    private val showPreloadPagesDialogState: MutableState<Boolean>

) : () -> Unit {

    override fun invoke() {

        preloadPagesState.value = pages

        settingsManager.preloadPages = pages

        // Unlike the corner and accent actions, no theme callback runs here.
        showPreloadPagesDialogState.value = false

    }

}
