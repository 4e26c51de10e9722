package music.hjfggzs.top.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import music.hjfggzs.top.data.model.Playlist

class PlaylistItemContent(
    private val items: List<Any?>,
    private val onShowPlaylist: (Playlist) -> Unit,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C148@6730L22:LazyDsl.kt#428nma")
        var dirty = changed
        // When the caller left the scope bits unset, compare scope here: 0x4 means changed, 0x2
        // means same.
        if (changed and 0xe == 0) {
            dirty = dirty or if (composer.changed(scope)) 0x4 else 0x2
        }
        // Same check for index in bits 0x70: 0x20 means changed, 0x10 means same.
        if (changed and 0x70 == 0) {
            dirty = dirty or if (composer.changed(index)) 0x20 else 0x10
        }
        // The body runs unless nothing is marked changed and the composer allows skipping.
        if (dirty and 0x2db != 0x92 || !composer.skipping) {
            if (isTraceInProgress()) {
                androidx.compose.runtime.traceEventStart(
                    -632812321,
                    dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:148)"
                )
            }
            val changed1 = dirty and 0xe
            // Every item must be a Playlist, or the cast throws.
            val playlist = items[index] as Playlist
            composer.startReplaceableGroup(164809917)
            sourceInformation(composer, "C*141@7343L28,141@7309L63:HomeScreen.kt#4mfl9c")
            composer.startReplaceableGroup(1252243491)
            sourceInformation(composer, "CC(remember):HomeScreen.kt#9igjgp")
            // A new click handler is built when the callback changes or the playlist is judged
            // changed, so a click never shows an old playlist.
            val callbackChanged = composer.changed(onShowPlaylist)
            val invalid = (((changed1 and 0x70) xor 0x30) > 32 && composer.changed(playlist) ||
                (changed1 and 0x30) == 32) or callbackChanged
            val remembered = composer.rememberedValue()
            @Suppress("UNCHECKED_CAST")
            val onClick = (if (!invalid && remembered != Composer.Empty) {
                remembered
            } else {
                ShowPlaylistAction(onShowPlaylist, playlist).also { composer.updateRememberedValue(it) }
            }) as () -> Unit
            composer.endReplaceableGroup()
            PlaylistCardH(playlist = playlist, onClick = onClick, composer, changed1 shr 0x3 and 0xe, 0)
            composer.endReplaceableGroup()
            if (isTraceInProgress()) {
                androidx.compose.runtime.traceEventEnd()
            }
        } else {
            // Nothing changed, so this item keeps its previous output.
            composer.skipToGroupEnd()
        }
    }
}
