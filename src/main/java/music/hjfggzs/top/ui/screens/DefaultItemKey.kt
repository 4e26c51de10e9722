/*
 * Key function that returns null for every item it receives.
 */
package music.hjfggzs.top.ui.screens

private object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
