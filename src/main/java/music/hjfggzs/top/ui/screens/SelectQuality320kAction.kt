/*
 * Selects "320k" as the default quality, writing the same string to the screen state and the
 * settings manager, then closes the quality dialog.
 */
package music.hjfggzs.top.ui.screens

import androidx.compose.runtime.MutableState
import music.hjfggzs.top.data.SettingsManager

internal class SelectQuality320kAction(

    private val settingsManager: SettingsManager,

    private val defaultQualityState: MutableState<String>,

    private val showQualityDialogState: MutableState<Boolean>

) : () -> Unit {

    override fun invoke() {

        // This literal must match the one below.
        defaultQualityState.value = "320k"

        settingsManager.defaultQuality = "320k"

        showQualityDialogState.value = false

    }

}
