/*
 * Singleton function object whose invocation does nothing; a ready-made empty callback.
 */
package music.hjfggzs.top

object MainAppNoop : () -> Unit {
    override fun invoke() {}
}
