package music.hjfggzs.top.ui.screens

/** Default content type for favorite items: none. */
object FavoritesDefaultContentType : (Any?) -> Nothing? {
    /**
     * Every favorite gets a null content type, so all rows share one type.
     */
    override fun invoke(item: Any?) = null
}
