/*
 * Renders one lazy-list header row with a bold title and two tonal buttons whose clicks only
 * change caller-owned dialog state. The import button raises the import-dialog flag. The create
 * button first sets the playlist under edit to null and then raises the playlist-dialog flag, so
 * that dialog starts with no existing playlist. The scope argument is not read.
 */
package music.hjfggzs.top.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import music.hjfggzs.top.data.model.MyPlaylist

private class LibraryScreenPlaylistsHeader(
    private val showImportDialog: MutableState<Boolean>,
    private val editingPlaylist: MutableState<MyPlaylist?>,
    private val showPlaylistDialog: MutableState<Boolean>
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1f gives the title all width left over after the buttons, pushing both
            // buttons to the row's end.
            Text("我的歌单", Modifier.weight(1f), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
            FilledTonalButton(
                onClick = { showImportDialog.value = true },
                shape = MaterialTheme.shapes.large,
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp)
            ) { Text("导入歌单") }
            Spacer(Modifier.width(8.dp))
            // Nulling editingPlaylist before raising the flag keeps a playlist left from an
            // earlier edit out of the dialog; OpenNewPlaylistDialogAction does the same two steps.
            FilledTonalButton(
                onClick = {
                    editingPlaylist.value = null
                    showPlaylistDialog.value = true
                },
                shape = MaterialTheme.shapes.large,
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp)
            ) { Text("新建歌单") }
        }
    }
}
