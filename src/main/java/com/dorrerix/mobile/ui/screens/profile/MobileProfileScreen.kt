/*
 * The 我的 tab, drawn entirely from a MobileProfileUiState; every action goes back through a
 * callback. The top shows the signed-in member or a sign-in form, then the status line and the
 * three tab chips. The history and favourites tabs share one manage mode and one pending clear,
 * and the third tab holds the server address and the update check.
 */
package com.dorrerix.mobile.ui.screens.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.automirrored.rounded.Logout
import androidx.compose.material.icons.rounded.SystemUpdate
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.dorrerix.mobile.BuildConfig
import com.dorrerix.mobile.ui.components.MobileGoldButton
import com.dorrerix.mobile.ui.components.MobileOutlineButton
import com.dorrerix.tv.data.api.FavoriteItem
import com.dorrerix.tv.data.api.FilmCard
import com.dorrerix.tv.data.api.MemberProfile
import com.dorrerix.tv.data.api.WatchHistoryItem
import com.dorrerix.tv.ui.theme.DorrerixColors
import com.dorrerix.tv.ui.theme.DorrerixDimens
import com.dorrerix.tv.ui.theme.LiquidGlassBrushes
import com.dorrerix.tv.ui.theme.liquidGlassPanel

/**
 * Keeps three pieces of view-only state with remember: the active tab, the shared manage flag and
 * the tab awaiting clear confirmation. They survive recomposition but not leaving composition.
 * Because they live here rather than in the UI state, the view model never sees the tab or manage
 * choice. Everything else is read from state on each recomposition.
 */
@Composable
fun MobileProfileScreen(
    state: MobileProfileUiState,
    onLogin: (String, String) -> Unit,
    onLogout: () -> Unit,
    onSaveServer: (String) -> Unit,
    onCheckUpdate: () -> Unit,
    onHistoryClick: (WatchHistoryItem) -> Unit,
    onFavoriteClick: (FilmCard) -> Unit,
    onDeleteHistoryItem: (WatchHistoryItem) -> Unit,
    onClearHistory: () -> Unit,
    onDeleteFavoriteItem: (FavoriteItem) -> Unit,
    onClearFavorites: () -> Unit,
) {
    // 0 历史, 1 收藏, 2 服务器与版本, as ProfileTabChips numbers them.
    val activeTab = remember { mutableIntStateOf(0) }
    // One flag serves both list tabs. It is handed to the chips, the manage rows and the rows
    // themselves, and each favourite row shows its delete button only while it is true.
    val manageMode = remember { mutableStateOf(false) }
    // The tab whose clear-all waits for confirmation; null while no confirmation is shown.
    val pendingClearTab = remember { mutableStateOf<Int?>(null) }

    // All sections sit in one LazyColumn so the header, forms and lists scroll as one; the 12 dp
    // spacing applies between list rows as well as between sections.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(LiquidGlassBrushes.ambientBackground)
            .statusBarsPadding(),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Text(
                text = "我的",
                color = DorrerixColors.textPrimary,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        // A null profile means signed out and shows the form; state.loading is read here only to
        // drive the form's button.
        item {
            val profile = state.profile
            if (profile != null) {
                ProfileMemberCard(profile = profile, onLogout = onLogout)
            } else {
                ProfileLoginForm(loading = state.loading, onLogin = onLogin)
            }
        }
        // The status item exists only while a message is set, and statusIsError picks the danger
        // colour over gold.
        state.statusMessage?.let { message ->
            item {
                Text(
                    text = message,
                    color = if (state.statusIsError) DorrerixColors.danger else DorrerixColors.goldLight,
                    fontSize = 13.sp,
                )
            }
        }
        // The chips get the tab and manage state holders themselves, not their values, so they can
        // change them.
        item { ProfileTabChips(state, activeTab, manageMode) }

        // Any value other than 0 and 1 falls to the else branch and shows the server panel.
        when (activeTab.intValue) {
            // An empty history adds only the hint and no manage row, so no clear control shows
            // over an empty list.
            0 -> if (state.history.isEmpty()) {
                item { ProfileEmptyText("暂无观看记录，去首页挑一部开始看吧") }
            } else {
                item { ProfileManageRow(state, manageMode, pendingClearTab) }
                val history = state.history
                // Built once per pass and shared by every index rather than rebuilt for each row.
                val historyRow = ProfileHistoryRow(history, onHistoryClick, manageMode, onDeleteHistoryItem)
                // Lazy list keys must be unique, so two history entries must differ in source key,
                // id or title; source "a", id 12 and title "X" give "a:12:X". Stable keys let rows
                // keep their place when an item is deleted.
                items(
                    count = history.size,
                    key = ItemKey({ "${it.sourceKey}:${it.id}:${it.title}" }, history),
                    contentType = ItemContentType(ItemContentTypeNone, history),
                ) { index ->
                    with(historyRow) { invoke(index) }
                }
            }

            // Favourites follow the same empty-or-list split as history.
            1 -> if (state.favorites.isEmpty()) {
                item { ProfileEmptyText("暂无收藏，在详情页点击收藏即可加入") }
            } else {
                item { ProfileFavoritesHeader(state, manageMode, pendingClearTab) }
                val favorites = state.favorites
                // The key joins id, contentId, doubanId and title, for example "3:55:100:X", and
                // must be unique among favourites. The open click is given manageMode as well as
                // the item, and the delete click gets only the item.
                items(
                    count = favorites.size,
                    key = ItemKeyAt(
                        { fav -> "${fav.id}:${fav.contentId}:${fav.doubanId}:${fav.title}" },
                        favorites,
                    ),
                    contentType = ItemContentTypeAt(NullContentType, favorites),
                ) { index ->
                    ProfileFavoriteRow(
                        fav = favorites[index],
                        manageMode = manageMode,
                        onOpen = FavoriteOpenClick(onFavoriteClick, favorites[index], manageMode),
                        onDelete = FavoriteDeleteClick(onDeleteFavoriteItem, favorites[index]),
                    )
                }
            }

            else -> item {
                // Passes the stored address and update flags straight through; the panel keeps its
                // own edit of the address.
                ProfileServerPanel(
                    serverUrl = state.serverUrl,
                    checkingUpdate = state.checkingUpdate,
                    updateHint = state.updateHint,
                    onSaveServer = onSaveServer,
                    onCheckUpdate = onCheckUpdate,
                )
            }
        }
    }

    // Clearing everything can't be undone, so the manage row's 清空 only asks; ClearTabButton
    // does the clearing once confirmed.
    pendingClearTab.value?.let { clearTab ->
        AlertDialog(
            onDismissRequest = { pendingClearTab.value = null },
            containerColor = DorrerixColors.surfaceDark,
            title = {
                Text(
                    text = if (clearTab == 0) "清空观看历史？" else "清空我的收藏？",
                    color = DorrerixColors.textPrimary,
                )
            },
            text = {
                Text(
                    text = if (clearTab == 0) {
                        "将删除全部 ${state.history.size} 条观看记录，登录时同时清空云端，无法恢复。"
                    } else {
                        "将取消全部 ${state.favorites.size} 部收藏影片，登录时同时清空云端，无法恢复。"
                    },
                    color = DorrerixColors.textSecondary,
                )
            },
            confirmButton = {
                ClearTabButton(clearTab, onClearHistory, onClearFavorites, pendingClearTab, manageMode)
            },
            dismissButton = {
                TextButton(onClick = { pendingClearTab.value = null }) {
                    // Cancel and tapping outside only reset pendingClearTab to null, which closes
                    // the dialog and leaves manage mode and both lists as they were.
                    Text("取消")
                }
            },
        )
    }
}

@Composable
private fun ProfileMemberCard(profile: MemberProfile, onLogout: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .liquidGlassPanel(DorrerixDimens.corner2Px)
            .padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Clip comes before background, so the dark fill and the image are both circular; the fill
        // shows while the avatar loads or when none is given.
        AsyncImage(
            model = profile.avatarUrl,
            contentDescription = null,
            modifier = Modifier
                .size(52.dp)
                .clip(CircleShape)
                .background(DorrerixColors.surfaceDark),
            contentScale = ContentScale.Crop,
        )
        // The weighted column takes the width the avatar and logout button leave. A VIP of level 2
        // with a blank expiry reads "VIP 2"; a non-VIP reads "普通会员" in grey.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            // A blank nickname falls back to the email, which then shows on both lines.
            Text(
                text = profile.nickname.ifBlank { profile.email },
                color = DorrerixColors.textPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = profile.email,
                color = DorrerixColors.textMuted,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The expiry is added only when the server gives one.
            Text(
                text = if (profile.isVip) {
                    "VIP ${profile.vipLevel}" + profile.vipExpiresAt.takeIf { it.isNotBlank() }?.let { " · 有效期至 $it" }.orEmpty()
                } else {
                    "普通会员"
                },
                color = if (profile.isVip) DorrerixColors.goldPrimary else DorrerixColors.textSecondary,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        // Unweighted, so the button keeps its natural width at the row's end.
        MobileOutlineButton(
            text = "退出登录",
            icon = Icons.AutoMirrored.Rounded.Logout,
            onClick = onLogout,
        )
    }
}

/**
 * Email and password live only in this composable's remembered state. They reset whenever the form
 * leaves composition, for example when a sign-in swaps it for the member card or the list scrolls
 * it away. Both are passed to onLogin exactly as typed, untrimmed.
 */
@Composable
private fun ProfileLoginForm(loading: Boolean, onLogin: (String, String) -> Unit) {
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .liquidGlassPanel(DorrerixDimens.corner2Px)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(
            text = "登录账号",
            color = DorrerixColors.textPrimary,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
        )
        Text(
            text = "登录后自动同步云端观影记录与收藏",
            color = DorrerixColors.textMuted,
            fontSize = 12.sp,
        )
        ProfileInputField(
            value = email,
            onValueChange = { email = it },
            placeholder = "邮箱",
            keyboardType = KeyboardType.Email,
        )
        // KeyboardType.Password also makes ProfileInputField mask the typed text.
        ProfileInputField(
            value = password,
            onValueChange = { password = it },
            placeholder = "密码",
            keyboardType = KeyboardType.Password,
        )
        // A second tap while a sign-in is running is ignored; the view model checks blank fields.
        MobileGoldButton(
            text = if (loading) "登录中…" else "登录",
            modifier = Modifier.fillMaxWidth(),
            onClick = { if (!loading) onLogin(email, password) },
        )
    }
}

/**
 * The edit stays local until 保存并重新加载 passes it to onSaveServer as typed. The update button ignores
 * taps while checkingUpdate is true, and its label says so.
 */
@Composable
private fun ProfileServerPanel(
    serverUrl: String,
    checkingUpdate: Boolean,
    updateHint: String?,
    onSaveServer: (String) -> Unit,
    onCheckUpdate: () -> Unit,
) {
    // Restarts from the stored address whenever it changes, so a saved value shows normalised.
    var input by remember(serverUrl) { mutableStateOf(serverUrl) }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .liquidGlassPanel(DorrerixDimens.corner2Px)
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                text = "服务器地址",
                color = DorrerixColors.textPrimary,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
            )
            ProfileInputField(
                value = input,
                onValueChange = { input = it },
                placeholder = "例如 http://127.0.0.1:8765",
                keyboardType = KeyboardType.Uri,
            )
            MobileGoldButton(
                text = "保存并重新加载",
                modifier = Modifier.fillMaxWidth(),
                onClick = { onSaveServer(input) },
            )
        }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .liquidGlassPanel(DorrerixDimens.corner2Px)
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // VERSION_NAME is fixed at build time from the app's build configuration.
            Text(
                text = "当前版本 v${BuildConfig.VERSION_NAME}",
                color = DorrerixColors.textPrimary,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
            )
            MobileOutlineButton(
                text = if (checkingUpdate) "正在检查…" else "检查更新",
                icon = Icons.Rounded.SystemUpdate,
                modifier = Modifier.fillMaxWidth(),
                onClick = { if (!checkingUpdate) onCheckUpdate() },
            )
            // No hint text is drawn while updateHint is null.
            updateHint?.let {
                Text(text = it, color = DorrerixColors.textSecondary, fontSize = 12.5.sp)
            }
        }
    }
}

/**
 * The whole row opens the favourite, and the delete icon appears only in manage mode. IconButton
 * handles its own tap, so deleting does not also fire the row's open click.
 */
@Composable
private fun ProfileFavoriteRow(
    fav: FavoriteItem,
    manageMode: androidx.compose.runtime.MutableState<Boolean>,
    onOpen: () -> Unit,
    onDelete: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .liquidGlassPanel(DorrerixDimens.corner2Px)
            .clickable(onClick = onOpen)
            .padding(10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 56 dp width at 0.7 gives an 80 dp tall cover.
        AsyncImage(
            model = fav.cover,
            contentDescription = fav.title,
            modifier = Modifier
                .width(56.dp)
                .aspectRatio(0.7f)
                .clip(DorrerixDimens.corner2Px)
                .background(DorrerixColors.surfaceDark),
            contentScale = ContentScale.Crop,
        )
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                text = fav.title,
                color = DorrerixColors.textPrimary,
                fontWeight = FontWeight.SemiBold,
                fontSize = 14.5.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Blank parts are dropped: year "2021" with rate "7.9" gives "2021 · 豆瓣 7.9", a year
            // alone gives "2021", and both blank fall back to "点击查看详情".
            Text(
                text = listOfNotNull(
                    fav.year.takeIf { it.isNotBlank() },
                    fav.rate.takeIf { it.isNotBlank() }?.let { "豆瓣 $it" },
                ).joinToString(" · ").ifBlank { "点击查看详情" },
                color = DorrerixColors.textMuted,
                fontSize = 12.sp,
                maxLines = 1,
            )
        }
        // manageMode is read here, so toggling it recomposes each row.
        if (manageMode.value) {
            IconButton(onClick = onDelete) {
                Icon(
                    imageVector = Icons.Rounded.DeleteOutline,
                    contentDescription = "删除",
                    tint = DorrerixColors.danger,
                )
            }
        }
    }
}

/**
 * A fixed 44 dp single-line field on the glass panel. Only KeyboardType.Password turns on masking;
 * every other type shows plain text.
 */
@Composable
private fun ProfileInputField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    keyboardType: KeyboardType,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(44.dp)
            .liquidGlassPanel(DorrerixDimens.corner2Px, true)
            .padding(horizontal = 12.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        // BasicTextField draws no placeholder, so the hint sits behind it while it is empty.
        if (value.isEmpty()) {
            Text(placeholder, color = DorrerixColors.textMuted, fontSize = 14.sp)
        }
        // Declared after the placeholder, so it draws on top and takes the taps; it fills the
        // width, so a tap anywhere across the box reaches it.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            textStyle = TextStyle(color = DorrerixColors.textPrimary, fontSize = 15.sp),
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
            visualTransformation = if (keyboardType == KeyboardType.Password) {
                PasswordVisualTransformation()
            } else {
                VisualTransformation.None
            },
            singleLine = true,
            cursorBrush = SolidColor(DorrerixColors.goldPrimary),
        )
    }
}

/**
 * Full width with 32 dp of vertical padding, so the hint sits apart from the chips above.
 */
@Composable
private fun ProfileEmptyText(text: String) {
    Text(
        text = text,
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 32.dp),
        color = DorrerixColors.textMuted,
        fontSize = 13.5.sp,
    )
}
