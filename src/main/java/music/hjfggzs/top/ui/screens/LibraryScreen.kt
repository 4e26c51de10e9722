/*
 * Renders the playlist library screen. When logged in it lists the user's playlists, each of which
 * can be swiped left to delete, under a header for creating or importing playlists, and it offers
 * a dialog that creates or edits a playlist, including a picked cover image; when logged out it
 * shows a sign-in prompt. LibraryScreen keeps all screen state in remembered Compose state and
 * reads the playlists from the library view model's flow. Selecting a playlist swaps the whole
 * screen for a detail page rather than navigating. The dialogs return their results through
 * callbacks, which the screen forwards to the view model before clearing its own flags.
 */
package music.hjfggzs.top.ui.screens

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import music.hjfggzs.top.data.model.MyPlaylist
import music.hjfggzs.top.ui.theme.LocalFeiniaoUi
import music.hjfggzs.top.viewmodel.LibraryViewModel
import music.hjfggzs.top.viewmodel.PlayerViewModel

/**
 * Entry point of the screen; it decides each frame between the detail page, with its edit dialog,
 * and the list, which can show either dialog on top.
 */
@Composable
fun LibraryScreen(libraryVM: LibraryViewModel, isLoggedIn: Boolean, playerVM: PlayerViewModel){
val myPlaylists by libraryVM.myPlaylists.collectAsState()
// Stores only the id, so the detail page is looked up fresh from each emitted list and shows
// reloaded data; if the playlist vanishes from the list, the lookup yields null and the list
// returns.
var selectedPlaylistId by remember { mutableStateOf<String?>(null) }
var showPlaylistDialog by remember { mutableStateOf(false) }
var showImportDialog by remember { mutableStateOf(false) }
// When the edit dialog opens with this null, the dialog runs in create mode; otherwise it edits
// this playlist.
var editingPlaylist by remember { mutableStateOf<MyPlaylist?>(null) }
val listState = rememberLazyListState()
val ui = LocalFeiniaoUi.current

// Keyed on isLoggedIn, so it runs again whenever the flag changes, but loads only when it turns
// true; logging out leaves the last loaded list in the view model.
LaunchedEffect(isLoggedIn) { if (isLoggedIn) libraryVM.loadMyPlaylists() }

val selectedPlaylist = selectedPlaylistId?.let { id -> myPlaylists.firstOrNull { it.id == id } }

// Enabled only while something can be closed, so otherwise the system back press passes through;
// the when branches fix the order: edit dialog, then import dialog, then detail page.
BackHandler(enabled = showPlaylistDialog || showImportDialog || selectedPlaylist != null) {
    when {
        // Checked first because the edit dialog can be open on top of the detail page, and one
        // press should close only the dialog.
        showPlaylistDialog -> {
            showPlaylistDialog = false
            editingPlaylist = null
        }
        showImportDialog -> showImportDialog = false
        selectedPlaylist != null -> selectedPlaylistId = null
    }
}

// While a playlist is selected, the detail page replaces the list entirely rather than being
// pushed as a route.
if (selectedPlaylist != null) {
    PlaylistDetailPage(
        playlist = selectedPlaylist,
        playerVM = playerVM,
        libraryVM = libraryVM,
        onBack = { selectedPlaylistId = null },
        onEditPlaylist = {
            editingPlaylist = selectedPlaylist
            showPlaylistDialog = true
        },
        onDeletePlaylist = {
            libraryVM.deletePlaylist(selectedPlaylist.id)
            selectedPlaylistId = null
        }
    )
    // Mirrors the dialog block after the early return below; both must stay in step, because the
    // return keeps the later copy from being composed on the detail page.
    if (showPlaylistDialog) {
        PlaylistEditDialog(
            playlist = editingPlaylist,
            onDismiss = {
                showPlaylistDialog = false
                editingPlaylist = null
            },
            onSubmit = { name, desc, coverBytes, mimeType ->
                val editing = editingPlaylist
                if (editing == null) {
                    libraryVM.createPlaylist(name, desc, coverBytes, mimeType)
                } else {
                    // The existing cover value is passed alongside any newly picked bytes, which
                    // are null when no new image was chosen.
                    libraryVM.updatePlaylist(editing.id, name, desc, editing.cover, coverBytes, mimeType)
                }
                showPlaylistDialog = false
                editingPlaylist = null
            }
        )
    }
    // Ends composition here so neither the list nor the dialog blocks below are drawn under the
    // detail page.
    return
}

if (showPlaylistDialog) {
    PlaylistEditDialog(
        playlist = editingPlaylist,
        onDismiss = {
            showPlaylistDialog = false
            editingPlaylist = null
        },
        onSubmit = { name, desc, coverBytes, mimeType ->
            val editing = editingPlaylist
            if (editing == null) {
                libraryVM.createPlaylist(name, desc, coverBytes, mimeType)
            } else {
                libraryVM.updatePlaylist(editing.id, name, desc, editing.cover, coverBytes, mimeType)
            }
            showPlaylistDialog = false
            editingPlaylist = null
        }
    )
}

// The dialog closes as soon as the import is handed to the view model; no result is awaited here.
if (showImportDialog) {
    ImportPlaylistDialog(
        onDismiss = { showImportDialog = false },
        onSubmit = { url ->
            libraryVM.importKuwoPlaylist(url)
            showImportDialog = false
        }
    )
}

// The 80dp bottom padding leaves empty space below the last item when the list is scrolled to its
// end.
LazyColumn(
    modifier = Modifier.fillMaxSize(),
    state = listState,
    contentPadding = PaddingValues(bottom = 80.dp)
) {
    item { Spacer(Modifier.height(8.dp)) }

    if (isLoggedIn) {
        item {
            Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween) {
                Text("我创建的歌单", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    TextButton(onClick = { showImportDialog = true }) { Text("导入酷我歌单") }
                    TextButton(onClick = { editingPlaylist = null; showPlaylistDialog = true }) { Text("+ 新建歌单") }
                }
            }
        }

        // With no playlists, the rows are replaced by a single placeholder card that carries its
        // own create button.
        if (myPlaylists.isEmpty()) item {
            Column(modifier = Modifier.fillMaxWidth().heightIn(min = 220.dp)
                .background(MaterialTheme.colorScheme.surfaceContainer.copy(alpha = ui.glassAlpha), MaterialTheme.shapes.large)
                .padding(16.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally) {
                androidx.compose.material3.Button(onClick = { editingPlaylist = null; showPlaylistDialog = true }) {
                    Text("+ 新建歌单")
                }
            }
        } else items(myPlaylists, key = { it.id }) { list ->
            SwipeToRemovePlaylistRow(
                itemKey = list.id,
                onRemove = { libraryVM.deletePlaylist(list.id) }
            ) {
                MyPlaylistRow(list, onClick = { selectedPlaylistId = list.id })
            }
        }
    } else item {
        Column(modifier = Modifier.fillMaxWidth().heightIn(min = 240.dp).padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally) {
            Text("登录后可管理歌单", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            Spacer(Modifier.height(18.dp))
            Text("点击顶部账户即可登录", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
        }
    }
    item { Spacer(Modifier.height(20.dp)) }
}
}

/**
 * Draws one tappable playlist card: cover, name, and a one-line summary built from the song count
 * and description.
 */
@Composable
fun MyPlaylistRow(playlist: MyPlaylist, onClick: () -> Unit) {
// Prefers description and falls back to desc only when description is null or blank.
val desc = playlist.description.takeIf { !it.isNullOrBlank() } ?: playlist.desc
val ui = LocalFeiniaoUi.current
Surface(
    modifier = Modifier.fillMaxWidth()
        .padding(horizontal = 12.dp, vertical = 5.dp)
        .clickable(onClick = onClick),
    shape = MaterialTheme.shapes.large,
    color = MaterialTheme.colorScheme.surfaceContainer.copy(alpha = ui.glassAlpha),
    tonalElevation = 0.dp,
    shadowElevation = 0.dp,
    border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.10f))
) {
Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
    AsyncImage(model = playlist.cover, contentDescription = null,
        modifier = Modifier.size(56.dp).clip(MaterialTheme.shapes.medium), contentScale = ContentScale.Crop)
    Spacer(Modifier.width(12.dp))
    Column(modifier = Modifier.weight(1f)) {
        Text(playlist.name, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
        // With 12 songs and description "Chill", this shows "12首 · Chill"; a blank description
        // leaves just "12首", and long text is cut with an ellipsis on one line.
        Text("${playlist.songs.size}首" + if (desc.isBlank()) "" else " · $desc",
            style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
}
}

/**
 * Wraps a row so that dragging it left reveals a delete hint. Releasing past 120 pixels slides the
 * row out and then calls onRemove; a shorter drag snaps back. Offsets are raw pixels from the drag
 * detector, not dp.
 */
@Composable
fun SwipeToRemovePlaylistRow(
itemKey: String,
onRemove: () -> Unit,
content: @Composable () -> Unit
) {
// Keyed on itemKey so the swipe state resets if this composable slot is reused for another item.
var dragOffset by remember(itemKey) { mutableStateOf(0f) }
var removing by remember(itemKey) { mutableStateOf(false) }
val scope = rememberCoroutineScope()
// Once removing is set, the target jumps to -900, and the row animates from its dragged position
// off to the left.
val animatedOffset by animateFloatAsState(
    targetValue = if (removing) -900f else dragOffset,
    label = "playlistRowOffset"
)
val animatedAlpha by animateFloatAsState(
    targetValue = if (removing) 0f else 1f,
    label = "playlistRowAlpha"
)
// The delete hint fades in as the row is dragged left.
val deleteAlpha by animateFloatAsState(
    targetValue = ((-dragOffset) / 120f).coerceIn(0f, 1f),
    label = "playlistDeleteAlpha"
)

Box(
    modifier = Modifier
        .fillMaxWidth()
        .pointerInput(itemKey) {
            detectHorizontalDragGestures(
                onDragEnd = {
                    if (dragOffset < -120f) {
                        removing = true
                        // Let the slide-out animation run before the row is removed.
                        scope.launch {
                            delay(200)
                            onRemove()
                        }
                    } else {
                        dragOffset = 0f
                    }
                },
                onDragCancel = { dragOffset = 0f },
                onHorizontalDrag = { _, dragAmount ->
                    if (!removing) dragOffset = (dragOffset + dragAmount).coerceAtMost(0f)
                }
            )
        }
) {
    // Hint layer behind the content, sized to it by matchParentSize; its red tint runs from 0.1 to
    // 0.28 alpha, but the layer alpha of deleteAlpha keeps it invisible while the row is at rest.
    Box(
        modifier = Modifier
            .matchParentSize()
            .padding(horizontal = 16.dp, vertical = 4.dp)
            .background(
                Color.Red.copy(alpha = deleteAlpha * 0.18f + 0.1f),
                RoundedCornerShape(12.dp)
            )
            .graphicsLayer { this.alpha = deleteAlpha },
        contentAlignment = Alignment.CenterEnd
    ) {
        Row(
            modifier = Modifier.padding(end = 22.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(Icons.Default.Delete, contentDescription = null, tint = Color.Red)
            Spacer(Modifier.width(4.dp))
            Text("删除", color = Color.Red, style = MaterialTheme.typography.labelMedium)
        }
    }
    // Foreground content; its offset is applied in the layout phase, and it shrinks with its fade,
    // scaling from 1.0 at full alpha down to 0.96 at zero, so at alpha 0.5 the scale is 0.98.
    Box(
        modifier = Modifier
            .offset { IntOffset(animatedOffset.roundToInt(), 0) }
            .graphicsLayer {
                this.alpha = animatedAlpha
                scaleX = 0.96f + animatedAlpha * 0.04f
                scaleY = 0.96f + animatedAlpha * 0.04f
            }
    ) {
        content()
    }
}
}

/**
 * Single-field dialog that collects a playlist link and hands the text to onSubmit unchanged,
 * without trimming.
 */
@Composable
private fun ImportPlaylistDialog(
onDismiss: () -> Unit,
onSubmit: (String) -> Unit
) {
// Unkeyed, so the text lives only while the dialog is composed; since the parent stops composing
// it on close, each opening starts empty.
var url by remember { mutableStateOf("") }
AlertDialog(
    onDismissRequest = onDismiss,
    title = { Text("导入歌单") },
    text = {
        Column {
            Text(
                "请输入酷我音乐歌单链接",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(
                value = url,
                onValueChange = { url = it },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                label = { Text("歌单链接") },
                placeholder = { Text("支持 kuwo.cn/playlist_detail/...") }
            )
        }
    },
    confirmButton = {
        TextButton(
            onClick = { onSubmit(url) },
            enabled = url.isNotBlank()
        ) {
            Text("导入")
        }
    },
    dismissButton = {
        TextButton(onClick = onDismiss) {
            Text("取消")
        }
    }
)
}

/**
 * Create-or-edit dialog for a playlist. The fields start from the given playlist, or empty for
 * create, and onSubmit receives the name, the description, the picked cover bytes (null if none
 * was picked) and their MIME type.
 */
@Composable
private fun PlaylistEditDialog(
playlist: MyPlaylist?,
onDismiss: () -> Unit,
onSubmit: (String, String, ByteArray?, String) -> Unit
) {
val context = LocalContext.current
// Every field is keyed on playlist?.id, so switching between create mode (null id) and editing a
// different playlist resets the fields instead of keeping stale input.
var name by remember(playlist?.id) { mutableStateOf(playlist?.name.orEmpty()) }
var desc by remember(playlist?.id) {
    // Same description fallback as the list row: description unless null or blank, otherwise desc,
    // and an empty string if both are missing.
    mutableStateOf((playlist?.description.takeUnless { it.isNullOrBlank() } ?: playlist?.desc).orEmpty())
}
var coverUri by remember(playlist?.id) { mutableStateOf<Uri?>(null) }
var coverBytes by remember(playlist?.id) { mutableStateOf<ByteArray?>(null) }
// Default used when no image is picked or the content resolver cannot report a type.
var mimeType by remember(playlist?.id) { mutableStateOf("image/jpeg") }

// The URI is null when the user cancels the picker, and then nothing changes; otherwise the whole
// image is read into a byte array here, and it stays null if the resolver opens no stream.
val coverPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
    if (uri != null) {
        coverUri = uri
        mimeType = context.contentResolver.getType(uri) ?: "image/jpeg"
        coverBytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
    }
}

AlertDialog(
    onDismissRequest = onDismiss,
    confirmButton = {
        TextButton(
            onClick = {
                onSubmit(name, desc, coverBytes, mimeType)
            },
            enabled = name.isNotBlank()
        ) { Text("保存") }
    },
    dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    title = { Text(if (playlist == null) "新建歌单" else "编辑歌单") },
    text = {
        Column {
            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                // The preview shows a newly picked image first and falls back to the playlist's
                // existing cover.
                AsyncImage(
                    model = (coverUri ?: playlist?.cover),
                    contentDescription = null,
                    modifier = Modifier
                        .size(96.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .clickable { coverPicker.launch("image/*") },
                    contentScale = ContentScale.Crop
                )
            }
            TextButton(onClick = { coverPicker.launch("image/*") }, modifier = Modifier.align(Alignment.CenterHorizontally)) {
                // The label depends on whether any cover exists, whether newly picked or an
                // existing non-blank one.
                Text(if (coverUri == null && playlist?.cover.isNullOrBlank()) "选择封面" else "更换封面")
            }
            // Save is enabled only when this field is non-blank, but the name is passed on
            // untrimmed.
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                label = { Text("名称") }
            )
            Spacer(Modifier.height(8.dp))
            // The description field grows from two to four visible lines as text is entered.
            OutlinedTextField(
                value = desc,
                onValueChange = { desc = it },
                modifier = Modifier.fillMaxWidth(),
                minLines = 2,
                maxLines = 4,
                label = { Text("简介") }
            )
        }
    }
)
}
