/*
 * Supplies the player pager's fixed page count: cover and lyrics.
 */
package music.hjfggzs.top.ui.player

/**
 * Returns 2 on every call, and fits anywhere a () -> Int lambda does.
 */
object PagerPageCount : () -> Int {
    override fun invoke(): Int = 2
}
