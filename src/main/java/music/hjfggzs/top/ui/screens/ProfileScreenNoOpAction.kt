/*
 * Single shared callback instance whose invocation does nothing at all.
 */
package music.hjfggzs.top.ui.screens

internal object ProfileScreenNoOpAction : () -> Unit {
    override fun invoke() {
        // no-op
    }
}
