/*
 * Stores each code edit in the shared state submitted at step 1.
 */
package music.hjfggzs.top.ui.screens

import androidx.compose.runtime.MutableState

internal class UpdateCodeCallback(
    private val code: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        code.value = it
    }
}
