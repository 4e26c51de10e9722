/*
 * Restores the background to its default, which is no custom image and a blur radius of 36.
 */
package music.hjfggzs.top.ui.screens

import androidx.compose.runtime.MutableState
import music.hjfggzs.top.data.SettingsManager

internal class ResetBackgroundAction(

    private val settingsManager: SettingsManager,

    private val customBackgroundUriState: MutableState<String>,

    private val backgroundBlurRadiusState: MutableState<Float>

) : () -> Unit {

    override fun invoke() {

        // The screen states are reset first, then the same values go to the settings manager; both
        // pairs must match or the screen and the stored settings disagree.
        customBackgroundUriState.value = ""

        backgroundBlurRadiusState.value = 36f

        settingsManager.customBackgroundUri = ""

        settingsManager.backgroundBlurRadius = 36f

    }

}
