/*
 * Callback that applies the chosen song quality to the player, closes the quality sheet by
 * clearing its flag, and then shows a short toast naming the quality through its ts field.
 */
package music.hjfggzs.top

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import music.hjfggzs.top.data.model.SongQuality
import music.hjfggzs.top.viewmodel.PlayerViewModel

class QualitySwitchAction(
    private val playerVM: PlayerViewModel,
    private val quality: SongQuality,
    private val ctx: Context,
    private val showQualitySheet: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        playerVM.switchQuality(quality)
        showQualitySheet.value = false
        Toast.makeText(ctx, "已切换到" + quality.ts, Toast.LENGTH_SHORT).show()
    }
}
