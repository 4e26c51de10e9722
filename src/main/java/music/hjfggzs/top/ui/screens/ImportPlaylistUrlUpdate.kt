/*
 * Stores each received string in the shared URL state untrimmed; trimming happens only on submit.
 */
package music.hjfggzs.top.ui.screens

import androidx.compose.runtime.MutableState

private class ImportPlaylistUrlUpdate(
    private val url: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        url.value = value
    }
}
