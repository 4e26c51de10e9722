package music.hjfggzs.top.ui.screens

/** 列表项默认的 contentType，始终为 null */
object SongNoContentType : (Any?) -> Any? {
    /**
     * Returning null for every item puts all songs in one content type.
     */
    override fun invoke(it: Any?): Any? = null
}
