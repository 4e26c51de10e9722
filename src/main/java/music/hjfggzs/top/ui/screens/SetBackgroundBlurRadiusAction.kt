/*
 * Receives a blur radius as a Float and stores it in both the screen state and the settings
 * manager; it fits any (Float) -> Unit callback.
 */
package music.hjfggzs.top.ui.screens

import androidx.compose.runtime.MutableState
import music.hjfggzs.top.data.SettingsManager

internal class SetBackgroundBlurRadiusAction(

    private val settingsManager: SettingsManager,

    private val backgroundBlurRadiusState: MutableState<Float>

) : (Float) -> Unit {

    override fun invoke(radius: Float) {

        // No range is enforced here; the value is stored as given.
        backgroundBlurRadiusState.value = radius

        settingsManager.backgroundBlurRadius = radius

    }

}
