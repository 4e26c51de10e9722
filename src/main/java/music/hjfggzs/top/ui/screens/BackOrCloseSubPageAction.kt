package music.hjfggzs.top.ui.screens

import androidx.compose.runtime.MutableState

internal class BackOrCloseSubPageAction(

    private val onBack: () -> Unit,

    private val subPageState: MutableState<SettingsSubPage>

) : () -> Unit {

    override fun invoke() {

        // On a sub page, go back to the main settings page; otherwise leave settings
        if (subPageState.value != SettingsSubPage.Main) {

            // Always jumps straight to Main, not to an earlier sub page. onBack is not called
            // here.
            subPageState.value = SettingsSubPage.Main

        } else {

            onBack()

        }

    }

}
