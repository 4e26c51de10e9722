package music.hjfggzs.top.ui.screens

/**
 * Single shared instance used where a click must do nothing.
 */
private object ProfileScreenNoOpAction : () -> Unit {
    override fun invoke() {
        // no-op
    }
}
