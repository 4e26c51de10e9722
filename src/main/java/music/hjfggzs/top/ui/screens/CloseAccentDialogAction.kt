/*
 * Closes the accent dialog by setting its shared visibility state to false whenever invoked.
 */
package music.hjfggzs.top.ui.screens

import androidx.compose.runtime.MutableState

internal class CloseAccentDialogAction(

    private val showAccentDialogState: MutableState<Boolean>

) : () -> Unit {

    override fun invoke() {

        showAccentDialogState.value = false

    }

}
