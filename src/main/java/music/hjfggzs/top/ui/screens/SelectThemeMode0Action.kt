/*
 * Switches the theme mode to THEME_SYSTEM. The value goes to the screen state and the settings
 * manager, onThemeChanged is called, and the theme dialog is hidden.
 */
package music.hjfggzs.top.ui.screens

import androidx.compose.runtime.MutableState
import music.hjfggzs.top.data.SettingsManager

internal class SelectThemeMode0Action(

    private val settingsManager: SettingsManager,

    private val onThemeChanged: () -> Unit,

    private val themeModeState: MutableState<Int>,

    private val showThemeDialogState: MutableState<Boolean>

) : () -> Unit {

    override fun invoke() {

        themeModeState.value = SettingsManager.THEME_SYSTEM

        settingsManager.themeMode = SettingsManager.THEME_SYSTEM

        // Runs after the settings write, so the callback works with the updated mode.
        onThemeChanged()

        showThemeDialogState.value = false

    }

}
