package music.hjfggzs.top.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import music.hjfggzs.top.viewmodel.PlayerViewModel

/**
 * 播放队列：点一行播放该曲，右侧按钮移出队列，标题旁的模式按钮循环切换播放模式。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun QueueSheet(
    playerVM: PlayerViewModel,
    onDismiss: () -> Unit
) {
    val playlist = playerVM.playlist.collectAsState()
    val currentIndex by playerVM.currentIndex.collectAsState()
    val playMode = playerVM.playMode.collectAsState()

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        tonalElevation = 4.dp,
    ) {
        Column(modifier = Modifier.padding(horizontal = 16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "播放队列 (${playlist.value.size})",
                    style = MaterialTheme.typography.titleLarge,
                    modifier = Modifier.weight(1f)
                )
                IconButton(onClick = { playerVM.cyclePlayMode() }) {
                    QueueSheetPlayModeIcon(playMode)()
                }
            }
            LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(max = 480.dp)) {
                itemsIndexed(playlist.value, key = QueueSheetSongKey) { idx, song ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .clickable(onClick = QueueSheetPlaySong(playerVM, song, idx, playlist))
                        ) {
                            QueueSheetSongRow(idx == currentIndex, idx, song)()
                        }
                        IconButton(onClick = QueueSheetRemoveAction(playerVM, idx)) {
                            Icon(Icons.Default.Close, "移除", tint = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }
                }
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}
