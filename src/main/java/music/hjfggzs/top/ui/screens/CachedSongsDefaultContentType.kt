package music.hjfggzs.top.ui.screens

/** Default content type for cached song items: none. */
object CachedSongsDefaultContentType : (Any?) -> Nothing? {
    /**
     * Every item gets a null content type, so all rows share one type.
     */
    override fun invoke(item: Any?) = null
}
