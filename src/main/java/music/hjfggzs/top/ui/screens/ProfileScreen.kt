/*
 * Builds the profile tab as one lazy list: an account card, then favourites (only while logged
 * in), play history and cached songs, each under a section header, and the settings at the end.
 * Data comes from three view models collected as Compose state. Five boolean flags kept here
 * decide which dialogs are drawn over the list. Two effects turn view-model messages into toasts
 * and reload library data whenever the login state changes.
 */
package music.hjfggzs.top.ui.screens

import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import music.hjfggzs.top.data.model.User
import music.hjfggzs.top.ui.theme.LocalFeiniaoUi
import music.hjfggzs.top.viewmodel.LibraryViewModel
import music.hjfggzs.top.viewmodel.PlayerViewModel
import music.hjfggzs.top.viewmodel.UserViewModel

/** 「我的」页：账户、收藏、播放记录、已缓存歌曲，下方是设置 */
@Composable
fun ProfileScreen(userVM: UserViewModel, libraryVM: LibraryViewModel, playerVM: PlayerViewModel, onThemeChanged: () -> Unit) {
// The UserViewModel flows are read through by-delegates, so a new value in any of them recomposes
// ProfileScreen.
val user by userVM.user.collectAsState()
val isLoggedIn by userVM.isLoggedIn.collectAsState()
val isLoading by userVM.isLoading.collectAsState()
val message by userVM.message.collectAsState()
val favorites by libraryVM.favorites.collectAsState()
// History and cached songs are kept as State objects instead of delegated values, because the
// State itself is handed on to HistoryPageItemLambda and CachedSongsItemContent.
val historyState = libraryVM.history.collectAsState()
val cachedSongsState = libraryVM.cachedSongs.collectAsState()
val context = LocalContext.current
val scope = rememberCoroutineScope()
// Each dialog has its own flag. They are independent, so setting one does not clear another, and
// more than one dialog can be shown at once.
var showLogin by remember { mutableStateOf(false) }
var showForgotPassword by remember { mutableStateOf(false) }
var showEditProfile by remember { mutableStateOf(false) }
var showChangePassword by remember { mutableStateOf(false) }
var showBindEmail by remember { mutableStateOf(false) }

// Each message is shown once, then cleared so the same text can come again.
LaunchedEffect(message) {
    message?.let {
        Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
        userVM.clearMessage()
    }
}

// A login closes the dialog and loads the favourites; history and cached songs load either way.
LaunchedEffect(isLoggedIn) {
    // The effect runs once on first composition and again whenever isLoggedIn flips, so logging
    // out also reloads history and cached songs.
    if (isLoggedIn) {
        showLogin = false
        libraryVM.loadFavorites()
    }
    libraryVM.loadHistory()
    libraryVM.refreshCachedSongs()
}

LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 140.dp)) {
    item {
        AccountHeader(
            user = user,
            isLoggedIn = isLoggedIn,
            onLogin = { showLogin = true },
            onEditProfile = { showEditProfile = true },
            onChangePassword = { showChangePassword = true },
            onBindEmail = { showBindEmail = true },
            onLogout = { userVM.logout() }
        )
    }

    // Favourites get no header at all while logged out, whereas history and cached songs always
    // show their sections.
    if (isLoggedIn) {
        sectionHeader("我的收藏", favorites.isEmpty(), "暂无收藏")
        // The key lambda joins itemId and createdAt, so two entries with the same itemId but
        // different createdAt still get distinct LazyColumn keys.
        items(
            favorites.size,
            key = FavoritesItemKey({ "${it.itemId}_${it.createdAt}" }, favorites),
            contentType = FavoritesItemContentType(FavoritesDefaultContentType, favorites)
        ) { FavoritesItemContent(favorites, libraryVM, favorites, playerVM)(this, it) }
    }

    // History is read once here, so the item count and the key lookups below use the same snapshot
    // of the list.
    val history = historyState.value
    // The clear button is passed as the header action and shows even when the list is empty.
    sectionHeader("最近播放", history.isEmpty(), "暂无播放记录") {
        TextButton(onClick = { libraryVM.clearHistory() }) { Text("清空") }
    }
    val historyKey = HistoryItemKey()
    // Keys are looked up by index into the local history list; HistoryPageItemLambda gets the live
    // State as well as that list.
    items(history.size, key = { historyKey(history[it]) }) {
        HistoryPageItemLambda(history, libraryVM, playerVM, scope, historyState)(this, it)
    }

    val cachedSongs = cachedSongsState.value
    sectionHeader("已缓存歌曲", cachedSongs.isEmpty(), "暂无缓存歌曲")
    // Cached songs key on songId and quality, so one song cached as flac and 320k gives two rows,
    // keyed 101_flac and 101_320k for songId 101.
    items(
        cachedSongs.size,
        key = CachedSongsItemKey({ "${it.songId}_${it.quality}" }, cachedSongs),
        contentType = CachedSongsItemContentType(CachedSongsDefaultContentType, cachedSongs)
    ) { CachedSongsItemContent(cachedSongs, libraryVM, playerVM, cachedSongsState)(this, it) }

    item { Spacer(Modifier.height(12.dp)) }
    // Settings receive refreshCachedSongs as a function reference and are the last item in the
    // list.
    item { ProfileSettings(playerVM, onThemeChanged, libraryVM::refreshCachedSongs) }
}

if (showLogin) {
    // Here the login dialog closes only by dismiss or forgot-password; a login closes it through
    // the isLoggedIn effect above.
    LoginDialog(
        isLoading = isLoading,
        onDismiss = { showLogin = false },
        onLogin = { u, p -> userVM.login(u, p) },
        onRegister = { u, p -> userVM.register(u, p) },
        onForgotPassword = { showForgotPassword = true }
    )
}
// The trailing lambda is ForgotPasswordDialog's onDismiss, and it is the only place this flag is
// cleared.
if (showForgotPassword) ForgotPasswordDialog(userVM) { showForgotPassword = false }
if (showEditProfile) {
    // The flag is cleared right after uploadAvatarAndUpdateProfile returns, in the same click;
    // avatarUri is null when no new picture was picked.
    EditProfileDialog(user, onDismiss = { showEditProfile = false }) { nickname, avatarUri ->
        userVM.uploadAvatarAndUpdateProfile(nickname, avatarUri)
        showEditProfile = false
    }
}
if (showChangePassword) {
    // Change password uses TwoFieldDialog without onSendCode, so both fields are masked; the
    // dialog closes as soon as changePassword has been called.
    TwoFieldDialog("修改密码", "原密码", "新密码", "确定", onDismiss = { showChangePassword = false }) { old, new ->
        userVM.changePassword(old, new)
        showChangePassword = false
    }
}
if (showBindEmail) {
    // Bind email passes onSendCode, which adds the send-code button and leaves both fields
    // unmasked; the code goes to whatever email is in the first field at that moment.
    TwoFieldDialog("绑定邮箱", "邮箱", "验证码", "绑定", onDismiss = { showBindEmail = false },
        onSendCode = { userVM.sendVerificationCode(it) }) { email, code ->
        userVM.bindEmail(email, code)
        showBindEmail = false
    }
}
}

/** A section title with an optional action on the right, and a hint line while the list is empty. */
private fun LazyListScope.sectionHeader(title: String, isEmpty: Boolean, emptyText: String, action: @Composable () -> Unit = {}) {
item {
    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween) {
        Text(title, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
        action()
    }
}
if (isEmpty) item {
    Text(emptyText, modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
}
}

/**
 * Draws the account card. Logged in, it shows the avatar, display name and handle plus a wrapping
 * row of profile actions. Logged out, it shows a login prompt and button. It only reports taps
 * through its callbacks, and the opt-in covers FlowRow.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun AccountHeader(
user: User?,
isLoggedIn: Boolean,
onLogin: () -> Unit,
onEditProfile: () -> Unit,
onChangePassword: () -> Unit,
onBindEmail: () -> Unit,
onLogout: () -> Unit
) {
val ui = LocalFeiniaoUi.current
Surface(
    modifier = Modifier.fillMaxWidth()
        .padding(horizontal = 12.dp, vertical = 8.dp)
        // Logged in, a tap on the card does nothing; logged out, it opens the login dialog.
        .clickable(onClick = if (isLoggedIn) ProfileScreenNoOpAction else onLogin),
    shape = MaterialTheme.shapes.large,
    color = MaterialTheme.colorScheme.surfaceContainer.copy(alpha = ui.glassAlpha),
    tonalElevation = 0.dp,
    shadowElevation = 0.dp,
    border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.10f))
) {
Column(modifier = Modifier.padding(16.dp)) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The picture shows only when logged in with a non-blank avatar; otherwise the same 64dp
        // slot holds a 40dp person icon, so the layout does not shift.
        if (isLoggedIn && !user?.avatar.isNullOrBlank()) {
            AsyncImage(model = user?.avatar, contentDescription = "头像",
                modifier = Modifier.size(64.dp).clip(CircleShape), contentScale = ContentScale.Crop)
        } else {
            Box(Modifier.size(64.dp), contentAlignment = Alignment.Center) {
                Icon(Icons.Default.Person, contentDescription = null, modifier = Modifier.size(40.dp))
            }
        }
        Spacer(Modifier.width(16.dp))
        Column(modifier = Modifier.weight(1f)) {
            if (isLoggedIn) {
                // The title prefers a non-blank nickname and falls back to username, then to empty
                // text; nickname "  " with username "abc" shows "abc" above "@abc".
                Text(user?.nickname?.takeIf { it.isNotBlank() } ?: user?.username.orEmpty(),
                    style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                Text("@${user?.username.orEmpty()}", style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
            } else {
                Text("未登录", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                Text("登录后同步收藏和播放记录", style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        // Logged out, the card has two ways into the login dialog: this button and a tap on the
        // card itself.
        if (!isLoggedIn) Button(onClick = onLogin) { Text("登录 / 注册") }
    }
    if (isLoggedIn) FlowRow {
        TextButton(onClick = onEditProfile) { Text("编辑资料") }
        TextButton(onClick = onChangePassword) { Text("修改密码") }
        TextButton(onClick = onBindEmail) { Text("绑定邮箱") }
        TextButton(onClick = onLogout) { Text("退出登录") }
    }
}
}
}

/**
 * Asks for a username and password and sends them to onLogin or onRegister through
 * LoginDialogConfirmAction, one action per button over the same two fields. Both buttons are
 * disabled while isLoading is true. The typed text is remembered here, so it is lost when the
 * dialog leaves composition.
 */
@Composable
private fun LoginDialog(
isLoading: Boolean,
onDismiss: () -> Unit,
onLogin: (String, String) -> Unit,
onRegister: (String, String) -> Unit,
onForgotPassword: () -> Unit
) {
val username = remember { mutableStateOf("") }
val password = remember { mutableStateOf("") }
AlertDialog(
    onDismissRequest = onDismiss,
    title = { Text("账号登录") },
    text = {
        Column {
            OutlinedTextField(value = username.value, onValueChange = LoginDialogUsernameChange(username),
                modifier = Modifier.fillMaxWidth(), singleLine = true, label = { Text("用户名") })
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(value = password.value, onValueChange = LoginDialogPasswordChange(password),
                modifier = Modifier.fillMaxWidth(), singleLine = true, label = { Text("密码") },
                visualTransformation = PasswordVisualTransformation())
            // The forgot-password button runs onDismiss before onForgotPassword, so in
            // ProfileScreen the login flag is cleared and the recovery flag set in one click.
            TextButton(onClick = LoginDialogForgotPasswordAction(onDismiss, onForgotPassword)) { Text("忘记密码？") }
        }
    },
    confirmButton = {
        TextButton(onClick = LoginDialogConfirmAction(onLogin, username, password), enabled = !isLoading) { Text("登录") }
    },
    dismissButton = {
        TextButton(onClick = LoginDialogConfirmAction(onRegister, username, password), enabled = !isLoading) { Text("注册") }
    }
)
}

/**
 * Runs password recovery in two steps held in step: step 0 asks for the email, and step 1 locks it
 * and adds the code and new-password fields. The confirm button's click handler and label get the
 * same MutableState objects as the fields, so they read and update step, isSending and the typed
 * text. Cancel, back or an outside tap calls onDismiss.
 */
@Composable
private fun ForgotPasswordDialog(userVM: UserViewModel, onDismiss: () -> Unit) {
val step = remember { mutableStateOf(0) }
val email = remember { mutableStateOf("") }
val isSending = remember { mutableStateOf(false) }
val code = remember { mutableStateOf("") }
val newPassword = remember { mutableStateOf("") }
AlertDialog(
    onDismissRequest = onDismiss,
    title = { Text("找回密码") },
    text = {
        Column {
            // The email field is editable only at step 0, so the address cannot change once step
            // becomes 1.
            OutlinedTextField(value = email.value, onValueChange = UpdateEmailCallback(email), enabled = step.value == 0,
                modifier = Modifier.fillMaxWidth(), singleLine = true, label = { Text("邮箱") })
            // The code and new password are asked for once the code has been sent.
            if (step.value == 1) {
                OutlinedTextField(value = code.value, onValueChange = UpdateCodeCallback(code),
                    modifier = Modifier.fillMaxWidth(), singleLine = true, label = { Text("验证码") })
                OutlinedTextField(value = newPassword.value, onValueChange = UpdateNewPasswordCallback(newPassword),
                    modifier = Modifier.fillMaxWidth(), singleLine = true, label = { Text("新密码") },
                    visualTransformation = PasswordVisualTransformation())
            }
        }
    },
    confirmButton = {
        Button(onClick = ForgotPasswordSendClick(userVM, onDismiss, step, email, isSending, code, newPassword)) {
            ForgotPasswordButtonLabel(isSending, step)
        }
    },
    dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } }
)
}

/**
 * Edits nickname and avatar together and hands both to onSave; a picked image is only previewed
 * here and passed on as a Uri.
 */
@Composable
private fun EditProfileDialog(user: User?, onDismiss: () -> Unit, onSave: (String, Uri?) -> Unit) {
// The nickname is seeded from the user once, when the dialog enters composition; later changes to
// user do not overwrite what is being typed.
var nickname by remember { mutableStateOf(user?.nickname.orEmpty()) }
var avatarUri by remember { mutableStateOf<Uri?>(null) }
// GetContent returns null when picking is cancelled, and that null is ignored, so an earlier pick
// is kept.
val avatarPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
    if (uri != null) avatarUri = uri
}
AlertDialog(
    onDismissRequest = onDismiss,
    title = { Text("编辑资料") },
    text = {
        Column {
            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                // The preview shows the newly picked image if there is one, else the current
                // avatar; both the image and the button below launch the picker for any image
                // type.
                AsyncImage(model = avatarUri ?: user?.avatar, contentDescription = "头像",
                    modifier = Modifier.size(96.dp).clip(CircleShape).clickable { avatarPicker.launch("image/*") },
                    contentScale = ContentScale.Crop)
            }
            TextButton(onClick = { avatarPicker.launch("image/*") }, modifier = Modifier.align(Alignment.CenterHorizontally)) {
                Text("更换头像")
            }
            OutlinedTextField(value = nickname, onValueChange = { nickname = it },
                modifier = Modifier.fillMaxWidth(), singleLine = true, label = { Text("昵称") })
        }
    },
    confirmButton = { TextButton(onClick = { onSave(nickname, avatarUri) }, enabled = nickname.isNotBlank()) { Text("保存") } },
    dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } }
)
}

/** Change password (old, new) and bind email (email, code; with a send-code button). */
@Composable
private fun TwoFieldDialog(
title: String,
firstLabel: String,
secondLabel: String,
confirmText: String,
onDismiss: () -> Unit,
onSendCode: ((String) -> Unit)? = null,
onConfirm: (String, String) -> Unit
) {
// Both fields start empty each time the dialog is shown, since their state is remembered inside
// it.
val first = remember { mutableStateOf("") }
val second = remember { mutableStateOf("") }
// Without a send-code button both fields are passwords.
val transformation = if (onSendCode == null) PasswordVisualTransformation() else VisualTransformation.None
AlertDialog(
    onDismissRequest = onDismiss,
    title = { Text(title) },
    text = {
        Column {
            OutlinedTextField(value = first.value, onValueChange = { first.value = it }, visualTransformation = transformation,
                modifier = Modifier.fillMaxWidth(), singleLine = true, label = { Text(firstLabel) })
            if (onSendCode != null) {
                // Send-code does nothing while the first field is blank, and it can be tapped
                // again for the same address.
                TextButton(onClick = { if (first.value.isNotBlank()) onSendCode(first.value) }) { Text("发送验证码") }
            }
            OutlinedTextField(value = second.value, onValueChange = { second.value = it }, visualTransformation = transformation,
                modifier = Modifier.fillMaxWidth(), singleLine = true, label = { Text(secondLabel) })
        }
    },
    confirmButton = {
        TextButton(onClick = { onConfirm(first.value, second.value) },
            enabled = first.value.isNotBlank() && second.value.isNotBlank()) { Text(confirmText) }
    },
    dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } }
)
}
