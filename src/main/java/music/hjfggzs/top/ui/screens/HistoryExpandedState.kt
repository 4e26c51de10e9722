/*
 * Creates a fresh MutableState holding false on each call, so callers never share one flag.
 */
package music.hjfggzs.top.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object HistoryExpandedState : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> {
        return mutableStateOf(false)
    }
}
