/*
 * Picks the forgot-password button's content from shared state: a 16dp spinner while sending,
 * otherwise text chosen by step.
 */
package music.hjfggzs.top.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.ForgotPasswordButtonLabel(isSending: MutableState<Boolean>, step: MutableState<Int>) {
    if (isSending.value) {
        CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
    } else {
        // Step 0 labels the send-code action; every other step value labels the reset.
        Text(if (step.value == 0) "发送验证码" else "重置密码")
    }
}
