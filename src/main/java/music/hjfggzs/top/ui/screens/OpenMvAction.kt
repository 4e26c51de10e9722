/*
 * Click handler that passes its captured MVItem to the onMV callback.
 */
package music.hjfggzs.top.ui.screens

import music.hjfggzs.top.data.model.MVItem

internal class OpenMvAction(
    private val mv: MVItem,
    private val onMV: (MVItem) -> Unit
) : () -> Unit {
    override fun invoke() {
        onMV(mv)
    }
}
