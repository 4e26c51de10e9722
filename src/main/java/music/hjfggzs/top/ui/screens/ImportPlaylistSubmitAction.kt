/*
 * Hands the submit callback the URL state's current text with leading and trailing whitespace
 * trimmed.
 */
package music.hjfggzs.top.ui.screens

import androidx.compose.runtime.MutableState

private class ImportPlaylistSubmitAction(
    private val onSubmit: (String) -> Unit,
    private val url: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        onSubmit(url.value.trim())
    }
}
