/*
 * Closes the preload pages dialog by writing false into the shared state that decides whether it
 * shows.
 */
package music.hjfggzs.top.ui.screens

import androidx.compose.runtime.MutableState

internal class ClosePreloadPagesDialogAction(

    private val showPreloadPagesDialogState: MutableState<Boolean>

) : () -> Unit {

    override fun invoke() {

        showPreloadPagesDialogState.value = false

    }

}
