/*
 * Handles the forgot-password button through two steps kept in shared state: step 0 requests a
 * code for the email, and step 1 submits the code and new password.
 */
package music.hjfggzs.top.ui.screens

import androidx.compose.runtime.MutableState
import music.hjfggzs.top.viewmodel.UserViewModel

internal class ForgotPasswordSendClick(
    private val userVM: UserViewModel,
    private val onDismiss: () -> Unit,
    private val step: MutableState<Int>,
    private val email: MutableState<String>,
    private val isSending: MutableState<Boolean>,
    private val code: MutableState<String>,
    private val newPassword: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // isSending blocks duplicate requests while one is pending.
        if (step.value == 0 && email.value.isNotBlank() && !isSending.value) {
            isSending.value = true
            userVM.sendForgotPasswordCode(email.value) { msg ->
                isSending.value = false
                // Advances only when the reply contains the sent marker; otherwise step 0 stays
                // for a retry.
                if (msg.contains("已发送")) step.value = 1
            }
        } else if (step.value == 1 && code.value.isNotBlank() && newPassword.value.isNotBlank()) {
            userVM.resetPasswordWithForgotCode(email.value, code.value, newPassword.value)
            onDismiss()
        }
    }
}
