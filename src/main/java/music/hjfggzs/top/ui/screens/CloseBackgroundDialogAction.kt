/*
 * Closes the background dialog by writing false into the shared state that decides whether it
 * shows.
 */
package music.hjfggzs.top.ui.screens

import androidx.compose.runtime.MutableState

internal class CloseBackgroundDialogAction(

    private val showBackgroundDialogState: MutableState<Boolean>

) : () -> Unit {

    override fun invoke() {

        showBackgroundDialogState.value = false

    }

}
