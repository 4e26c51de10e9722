/*
 * A second singleton no-op function object, behaving exactly like MainAppNoop.
 */
package music.hjfggzs.top

object MainAppNoopTwo : () -> Unit {
    override fun invoke() {}
}
