/*
 * Function object for the login dialog's forgot-password button; in ProfileScreen it hides the
 * login dialog and shows the recovery dialog.
 */
package music.hjfggzs.top.ui.screens

internal class LoginDialogForgotPasswordAction(
    private val onDismiss: () -> Unit,
    private val onForgotPassword: () -> Unit
) : () -> Unit {
    /**
     * Dismisses first, then runs forgot-password; both run on every invocation.
     */
    override fun invoke() {
        onDismiss()
        onForgotPassword()
    }
}
