package music.hjfggzs.top.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.unit.dp
import music.hjfggzs.top.data.model.Playlist

internal class PlaylistRow(
    private val playlists: State<List<Playlist>>,
    private val onShowPlaylist: (Playlist) -> Unit,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C140@7248L144,140@7135L257:HomeScreen.kt#4mfl9c")
        // The row is recomposed unless the caller marks nothing changed and the composer allows
        // skipping.
        if (changed and 0x51 != 0x10 || !composer.skipping) {
            if (isTraceInProgress()) {
                androidx.compose.runtime.traceEventStart(
                    1570123695,
                    changed, -1, "music.hjfggzs.top.ui.screens.HomeContent.<anonymous>.<anonymous> (HomeScreen.kt:140)"
                )
            }
            composer.startReplaceableGroup(1133496122)
            sourceInformation(composer, "CC(remember):HomeScreen.kt#9igjgp")
            // Rebuilt only for a new State object or callback. New list values are read through
            // State inside the row content, so no rebuild is needed for them.
            val invalid = composer.changed(playlists) or composer.changed(onShowPlaylist)
            val remembered = composer.rememberedValue()
            @Suppress("UNCHECKED_CAST")
            val rowContent = (if (!invalid && remembered != Composer.Empty) {
                remembered
            } else {
                PlaylistRowContent(playlists, onShowPlaylist).also { composer.updateRememberedValue(it) }
            }) as LazyListScope.() -> Unit
            composer.endReplaceableGroup()
            // Example: 16 dp padding at each end and 12 dp between cards, so three cards have two
            // gaps, 24 dp.
            LazyRow(
                contentPadding = PaddingValues(horizontal = 0x10.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                content = rowContent
            )
            if (isTraceInProgress()) {
                androidx.compose.runtime.traceEventEnd()
            }
        } else {
            // Nothing changed, so the previous row output is kept.
            composer.skipToGroupEnd()
        }
    }
}
