/*
 * Applies the accent theme at the index fixed at construction. The index is recorded in both the
 * screen state and the settings manager, dynamic color is turned off in both places, the theme
 * callback is notified, and then the accent dialog is closed.
 */
package music.hjfggzs.top.ui.screens

import androidx.compose.runtime.MutableState
import music.hjfggzs.top.data.SettingsManager

internal class SelectAccentThemeAction(

    private val index: Int,

    private val settingsManager: SettingsManager,

    private val onThemeChanged: () -> Unit,

    private val accentThemeState: MutableState<Int>,

    private val dynamicColorState: MutableState<Boolean>,

    private val showAccentDialogState: MutableState<Boolean>

) : () -> Unit {

    override fun invoke() {

        accentThemeState.value = index

        // Choosing a fixed accent always clears the dynamic color flag, in the screen state and in
        // the settings manager alike.
        dynamicColorState.value = false

        settingsManager.accentTheme = index

        settingsManager.dynamicColor = false

        // Called only after both settings writes have been made.
        onThemeChanged()

        showAccentDialogState.value = false

    }

}
