/*
 * Closes the quality dialog by setting its shared visibility state to false whenever invoked.
 */
package music.hjfggzs.top.ui.screens

import androidx.compose.runtime.MutableState

internal class CloseQualityDialogAction(

    private val showQualityDialogState: MutableState<Boolean>

) : () -> Unit {

    override fun invoke() {

        showQualityDialogState.value = false

    }

}
