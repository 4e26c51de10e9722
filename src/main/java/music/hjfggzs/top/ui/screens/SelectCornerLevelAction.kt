/*
 * Applies the corner level fixed at construction. The level is stored in the screen state and the
 * settings manager, the theme callback is called, and the corner dialog is hidden.
 */
package music.hjfggzs.top.ui.screens

import androidx.compose.runtime.MutableState
import music.hjfggzs.top.data.SettingsManager

internal class SelectCornerLevelAction(

    private val value: Int,

    private val settingsManager: SettingsManager,

    private val onThemeChanged: () -> Unit,

    private val cornerLevelState: MutableState<Int>,

    private val showCornerDialogState: MutableState<Boolean>

) : () -> Unit {

    override fun invoke() {

        cornerLevelState.value = value

        settingsManager.cornerLevel = value

        // Runs only after the settings manager holds the new level.
        onThemeChanged()

        showCornerDialogState.value = false

    }

}
