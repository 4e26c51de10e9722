/*
 * Text-change callback that writes each new password value straight into the shared dialog state.
 */
package music.hjfggzs.top.ui.screens

import androidx.compose.runtime.MutableState

internal class LoginDialogPasswordChange(
    private val passwordState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(v: String) {
        passwordState.value = v
    }
}
