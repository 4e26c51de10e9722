package music.hjfggzs.top.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation

internal class ShowAllSongsHeader(
    private val onShowAllSongs: () -> Unit,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C147@7558L20,147@7531L47:HomeScreen.kt#4mfl9c")
        // The header is recomposed unless nothing is marked changed and skipping is allowed.
        if (changed and 0x51 != 0x10 || !composer.skipping) {
            if (isTraceInProgress()) {
                androidx.compose.runtime.traceEventStart(
                    -1341874769,
                    changed, -1, "music.hjfggzs.top.ui.screens.HomeContent.<anonymous>.<anonymous> (HomeScreen.kt:147)"
                )
            }
            composer.startReplaceableGroup(1133505918)
            sourceInformation(composer, "CC(remember):HomeScreen.kt#9igjgp")
            // The handler is reused until a different callback instance arrives.
            val invalid = composer.changed(onShowAllSongs)
            val remembered = composer.rememberedValue()
            @Suppress("UNCHECKED_CAST")
            val onClick = (if (!invalid && remembered != Composer.Empty) {
                remembered
            } else {
                ShowAllSongsAction(onShowAllSongs).also { composer.updateRememberedValue(it) }
            }) as () -> Unit
            composer.endReplaceableGroup()
            // Title and icon are constant; only the click handler varies.
            SectionHeader("推荐歌曲", "▶", onClick, composer, 0x36, 0)
            if (isTraceInProgress()) {
                androidx.compose.runtime.traceEventEnd()
            }
        } else {
            // Nothing changed, so the previous header output is kept.
            composer.skipToGroupEnd()
        }
    }
}
