/*
 * Content-type function returning null for every item, whatever it is.
 */
package music.hjfggzs.top.ui.screens

internal class NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
