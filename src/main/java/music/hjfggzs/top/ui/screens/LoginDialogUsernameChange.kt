/*
 * Text-change callback that writes each new username value straight into the shared dialog state.
 */
package music.hjfggzs.top.ui.screens

import androidx.compose.runtime.MutableState

internal class LoginDialogUsernameChange(
    private val usernameState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(v: String) {
        usernameState.value = v
    }
}
