/*
 * Draws one row of a lazy lyric list, called once per index with the shared lyric lines, the
 * current-line index state and the playback position state. The current line gets an animated
 * accent color and larger bold text. When it has word timings, each word also brightens as
 * playback passes through it. Tapping any row seeks the player to that line's start time. Because
 * both states are read inside invoke, rows recompose when the index or position changes.
 */
package music.hjfggzs.top.ui.player

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import music.hjfggzs.top.data.model.LyricLine
import music.hjfggzs.top.viewmodel.PlayerViewModel

/**
 * Holds State objects rather than plain values, so every invocation reads the latest index and
 * position.
 */
internal class LyricItemContent(
    private val items: List<LyricLine>,
    private val currentIdx: State<Int>,
    private val viewModel: PlayerViewModel,
    private val position: State<Long>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must be a valid position in items, or this lookup throws.
        val line = items[index]
        val isCurrent = index == currentIdx.value
        // Animates toward the accent or dimmed color whenever isCurrent flips, rather than jumping
        // between them.
        val textColor by animateColorAsState(
            if (isCurrent) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
            label = "textColor"
        )
        val transColor by animateColorAsState(
            if (isCurrent) MaterialTheme.colorScheme.primary.copy(alpha = 0.65f) else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.35f),
            label = "transColor"
        )
        val fontSize = if (isCurrent) 18.sp else 14.sp
        val transSize = (if (isCurrent) 15 else 12).sp
        val weight = if (isCurrent) FontWeight.Bold else FontWeight.Normal

        Column(
            Modifier.fillMaxWidth()
                .clickable { viewModel.seekTo(line.time) }
                .padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            val words = line.words
            // Word-by-word rendering needs both word timings and the current line; other lines
            // show plain text.
            if (words != null && isCurrent) {
                Row(Modifier.fillMaxWidth(), Arrangement.Center, Alignment.Top) {
                    words.forEachIndexed { i, word ->
                        // A word lasts until the next word starts; the last one gets 5 s after the line start.
                        val next = words.getOrNull(i + 1)?.time ?: (line.time + 5000)
                        // If next equals or precedes word.time, the first two branches cover every
                        // position, so the division never sees zero. Example: word at 1000 ms,
                        // next at 1500, position 1250 gives progress 0.5.
                        val progress = when {
                            position.value < word.time -> 0f
                            position.value >= next -> 1f
                            else -> ((position.value - word.time).toFloat() / (next - word.time)).coerceIn(0f, 1f)
                        }
                        // Alpha runs from 0.4 at the start of a word to 1.0 at its end; progress
                        // 0.5 gives 0.7. Words not yet reached stay at 0.3.
                        val color =
                            if (progress > 0f) textColor.copy(alpha = 0.6f * progress + 0.4f) else textColor.copy(alpha = 0.3f)
                        Text(
                            word.word, color = color, style = MaterialTheme.typography.bodyLarge.copy(
                                fontSize = fontSize, fontWeight = weight
                            ), textAlign = TextAlign.Center
                        )
                    }
                }
            } else {
                // Plain lines are capped at two lines and ellipsized, unlike the unbounded word
                // row.
                Text(
                    line.text, color = textColor, style = MaterialTheme.typography.bodyLarge.copy(
                        fontSize = fontSize, fontWeight = weight
                    ), textAlign = TextAlign.Center, maxLines = 2, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.fillMaxWidth()
                )
            }
            // A translation is drawn only when it is non-blank, and it follows the same
            // current-line emphasis at smaller sizes.
            if (!line.translation.isNullOrBlank()) {
                Spacer(Modifier.height(4.dp))
                Text(
                    line.translation, color = transColor, style = MaterialTheme.typography.bodyMedium.copy(
                        fontSize = transSize, fontWeight = if (isCurrent) FontWeight.Medium else FontWeight.Normal
                    ), textAlign = TextAlign.Center, maxLines = 2, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.fillMaxWidth()
                )
            }
        }
    }
}
