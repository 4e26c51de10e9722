/*
 * Gives every playlist item the same content type, so none is treated differently.
 */
package music.hjfggzs.top.ui.screens

/** 列表项默认的 contentType，始终为 null */
object PlaylistNoContentType : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
