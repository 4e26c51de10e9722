/*
 * Confirm callback for a login dialog that passes the current username and password state values
 * to onConfirm each time it is invoked.
 */
package music.hjfggzs.top.ui.screens

import androidx.compose.runtime.MutableState

internal class LoginDialogConfirmAction(
    private val onConfirm: (String, String) -> Unit,
    private val usernameState: MutableState<String>,
    private val passwordState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        onConfirm(usernameState.value, passwordState.value)
    }
}
