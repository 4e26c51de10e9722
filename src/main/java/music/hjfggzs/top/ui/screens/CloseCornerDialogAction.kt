/*
 * Closes the corner dialog by setting its shared visibility state to false whenever invoked.
 */
package music.hjfggzs.top.ui.screens

import androidx.compose.runtime.MutableState

internal class CloseCornerDialogAction(

    private val showCornerDialogState: MutableState<Boolean>

) : () -> Unit {

    override fun invoke() {

        showCornerDialogState.value = false

    }

}
