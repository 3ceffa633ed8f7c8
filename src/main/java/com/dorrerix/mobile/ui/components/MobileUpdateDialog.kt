/*
 * Shows a full-screen modal that takes the user from an update offer through downloading the APK
 * and handing it to the system installer. One `phase` state chooses which panel body is drawn.
 * `startDownload` moves to DOWNLOADING and runs `AppUpdater.downloadApk` in the composition's
 * coroutine scope. A successful download feeds `attemptInstall`, which moves on to
 * NEEDS_PERMISSION or INSTALL_FALLBACK, and a failed one lands in ERROR. A lifecycle observer
 * resumes installation when the user comes back from settings with permission granted, and
 * `forceUpdate` removes every dismiss route so only forward actions remain.
 */
package com.dorrerix.mobile.ui.components

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.OpenInBrowser
import androidx.compose.material.icons.rounded.Security
import androidx.compose.material.icons.rounded.SystemUpdate
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.dorrerix.mobile.BuildConfig
import com.dorrerix.tv.data.api.AppUpdateInfo
import com.dorrerix.tv.ui.theme.DorrerixColors
import com.dorrerix.tv.ui.theme.DorrerixDimens
import com.dorrerix.tv.ui.theme.liquidGlassPanel
import com.dorrerix.tv.update.AppUpdater
import com.dorrerix.tv.update.DownloadProgress
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

/**
 * 手机端应用更新弹窗（Liquid Glass 风格，贴合触摸）。
 *
 * 阶段流转：
 *  - [MobileUpdatePhase.PROMPT]：展示版本信息 + 更新日志，触摸按钮「立即更新 / 暂不更新 / 忽略」
 *  - [MobileUpdatePhase.DOWNLOADING]：下载中，线性进度条 + 百分比 + 已下载/总大小
 *  - [MobileUpdatePhase.NEEDS_PERMISSION]：安装包已就绪，但未允许「安装未知来源」——
 *    一键开启系统授权页，授权返回后自动继续安装
 *  - [MobileUpdatePhase.INSTALL_FALLBACK]：系统阻止应用内调起安装器时的兜底——
 *    用系统浏览器打开 apkUrl 由浏览器下载安装
 *  - [MobileUpdatePhase.ERROR]：下载失败，提供重试 / 关闭
 *
 * @param info             已判定需要更新的版本信息
 * @param okHttpClient     供 [AppUpdater] 下载安装包
 * @param onDismiss        关闭弹窗
 * @param onIgnoreVersion  忽略此版本（传入 versionCode）
 */
@Composable
fun MobileUpdateDialog(
    info: AppUpdateInfo,
    okHttpClient: OkHttpClient,
    onDismiss: () -> Unit,
    onIgnoreVersion: (Int) -> Unit,
) {
    // The context is captured once here and passed to every AppUpdater call, the install attempts
    // and the browser intent.
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // The scope is tied to this composable's time in composition, so a download launched in it is
    // cancelled when the dialog leaves the screen.
    val scope = rememberCoroutineScope()

    // Computed once per `info`; when true, back, scrim taps, "暂不更新", "忽略此版本", "稍后", "关闭" and
    // "取消下载" are all disabled or hidden.
    val forceUpdate = remember(info) { AppUpdater.isForceUpdateRequired(BuildConfig.VERSION_CODE, info) }
    // Every flow state is keyed on `info`, so a different update object restarts at PROMPT with no
    // file, zero progress and an empty message.
    var phase by remember(info) { mutableStateOf(MobileUpdatePhase.PROMPT) }
    var progress by remember(info) { mutableStateOf(DownloadProgress(0L, info.fileSize, 0)) }
    var downloadedFile by remember(info) { mutableStateOf<File?>(null) }
    var resultMessage by remember(info) { mutableStateOf("") }
    // Holds the running download so it can be cancelled from the back handler, the cancel button,
    // a restart or disposal; unlike the states above it is not keyed on `info`.
    val downloadJob = remember { mutableStateOf<Job?>(null) }

    /** 尝试安装已下载的安装包；未授权则引导、被系统拦截则走兜底。 */
    fun attemptInstall(context: Context, file: File) {
        // The permission check comes first, so the installer is only launched once installs are
        // allowed. When both branches are false, the installer was launched and the phase is left
        // unchanged.
        when {
            !AppUpdater.canInstallPackages(context) -> {
                phase = MobileUpdatePhase.NEEDS_PERMISSION
            }
            !AppUpdater.launchApkInstaller(context, file) -> {
                // This message is shown by the INSTALL_FALLBACK body instead of its default text.
                resultMessage = "当前系统限制应用内调起安装器，请通过浏览器下载安装包更新"
                phase = MobileUpdatePhase.INSTALL_FALLBACK
            }
        }
    }

    // Entry point for "立即更新", "重试下载", and the continue/retry buttons when no downloaded file
    // exists.
    fun startDownload() {
        // Cancelling the previous job first keeps two downloads from writing `progress` and
        // `downloadedFile` at the same time.
        downloadJob.value?.cancel()
        resultMessage = ""
        // Progress resets to zero bytes, with the announced `info.fileSize` as total, so the bar
        // never shows numbers from an earlier attempt.
        progress = DownloadProgress(0L, info.fileSize, 0)
        phase = MobileUpdatePhase.DOWNLOADING
        // The new job replaces the stored one, so later cancel calls reach this download.
        downloadJob.value = scope.launch {
            AppUpdater.downloadApk(
                context = context,
                okHttpClient = okHttpClient,
                info = info,
                onProgress = { progress = it },
            ).onSuccess { file ->
                downloadedFile = file
                // The file is stored before installing, so the permission and fallback screens can
                // reuse it without downloading again.
                attemptInstall(context, file)
            }.onFailure { error ->
                resultMessage = error.message ?: "下载安装包失败"
                // A failure without a message shows "下载安装包失败". A blank message would still fall
                // through to the ERROR body's default text.
                phase = MobileUpdatePhase.ERROR
            }
        }
    }

    fun openInBrowser() {
        // `runCatching` swallows any exception from `startActivity`, for example when no browser
        // can handle the URL, so the dialog stays in its current phase with no error shown.
        runCatching {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(info.apkUrl)).apply {
                // This flag allows `startActivity` to work even when the context is not an
                // Activity.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }

    // 用户从系统设置返回并已授权时，自动继续安装流程。
    DisposableEffect(lifecycleOwner, phase, downloadedFile) {
        // The observer only reacts on resume while waiting for permission, which is when the user
        // comes back from the unknown-sources settings page.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME &&
                phase == MobileUpdatePhase.NEEDS_PERMISSION
            ) {
                // Both the file and the permission are re-checked. A newly added observer is
                // brought up to the current lifecycle state and may get ON_RESUME at once, and
                // this check stops it from installing before permission exists.
                downloadedFile?.takeIf { it.exists() && AppUpdater.canInstallPackages(context) }
                    ?.let { attemptInstall(context, it) }
            }
        }
        // The effect restarts whenever `phase` or `downloadedFile` changes; its disposable removes
        // the old observer first, so at most one is registered.
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }

    // Keyed on Unit, so this runs only when the dialog leaves composition and stops a download
    // that would otherwise write into discarded state.
    DisposableEffect(Unit) {
        DownloadJobDisposable(downloadJob)
    }

    // Always enabled, so system back never reaches the screen underneath while the dialog is
    // shown; in a forced update it does nothing at all.
    BackHandler(enabled = true) {
        when (phase) {
            // Back during a download cancels it and returns to the offer rather than closing the
            // dialog.
            MobileUpdatePhase.DOWNLOADING -> if (!forceUpdate) {
                downloadJob.value?.cancel()
                phase = MobileUpdatePhase.PROMPT
            }
            else -> if (!forceUpdate) onDismiss()
        }
    }

    // No indication is drawn, so tapping the dark backdrop gives no ripple.
    val scrimInteraction = remember { MutableInteractionSource() }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xCC05070C))
            .clickable(
                interactionSource = scrimInteraction,
                indication = null,
            ) {
                // A backdrop tap closes the dialog only for optional updates and never while
                // downloading, so a running download can't be abandoned by a stray tap.
                if (!forceUpdate && phase != MobileUpdatePhase.DOWNLOADING) onDismiss()
            }
            .padding(horizontal = 20.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The panel's empty click handler absorbs taps inside it, so they don't fall through to
        // the backdrop and close the dialog.
        val panelInteraction = remember { MutableInteractionSource() }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .widthIn(max = 420.dp)
                .liquidGlassPanel(
                    shape = DorrerixDimens.corner2Px,
                    dockStyle = true,
                    goldRim = true,
                )
                .clickable(
                    interactionSource = panelInteraction,
                    indication = null,
                ) {}
                .padding(horizontal = 20.dp, vertical = 20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // ── 标题行：版本号 + 强制更新标签 ───────────────────
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Icon(
                    imageVector = Icons.Rounded.SystemUpdate,
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = DorrerixColors.goldPrimary,
                )
                // A blank `versionName` falls back to the code, for example versionCode 42 shows
                // "发现新版本 v42".
                Text(
                    text = "发现新版本 v${info.versionName.ifBlank { info.versionCode.toString() }}",
                    modifier = Modifier.weight(1f),
                    color = DorrerixColors.textPrimary,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Box(
                    modifier = Modifier
                        .liquidGlassPanel(
                            shape = DorrerixDimens.corner2Px,
                            goldRim = forceUpdate,
                        )
                        .padding(horizontal = 8.dp, vertical = 3.dp),
                ) {
                    // The badge is highlighted and reads "必须更新" only for forced updates.
                    Text(
                        text = if (forceUpdate) "必须更新" else "当前 v${BuildConfig.VERSION_NAME}",
                        color = if (forceUpdate) DorrerixColors.goldPrimary else DorrerixColors.textSecondary,
                        fontSize = 11.5.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }

            // The size line is hidden when the server reports zero or a negative size.
            if (info.fileSize > 0L) {
                Text(
                    text = "安装包大小：${AppUpdater.formatBytes(info.fileSize)}",
                    color = DorrerixColors.textMuted,
                    fontSize = 12.sp,
                )
            }

            when (phase) {
                MobileUpdatePhase.PROMPT -> {
                    // The changelog box is capped at 180dp and scrolls, so a long changelog can't
                    // push the buttons off the panel; a blank changelog shows a default sentence.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = 180.dp)
                            .liquidGlassPanel(
                                shape = DorrerixDimens.corner2Px,
                            )
                            .padding(horizontal = 14.dp, vertical = 12.dp)
                            .verticalScroll(rememberScrollState()),
                    ) {
                        Text(
                            text = info.changelog.ifBlank { "优化手机端播放与交互体验，修复已知问题。" },
                            color = DorrerixColors.textSecondary,
                            fontSize = 13.5.sp,
                            lineHeight = 20.sp,
                        )
                    }
                    MobileGoldButton(
                        text = "立即更新",
                        icon = Icons.Rounded.Download,
                        modifier = Modifier.fillMaxWidth(),
                        onClick = { startDownload() },
                    )
                    if (!forceUpdate) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            MobileOutlineButton(
                                text = "暂不更新",
                                modifier = Modifier.weight(1f),
                                onClick = onDismiss,
                            )
                            // The version is reported before the dialog closes, so the caller
                            // records it before tearing the dialog down.
                            MobileOutlineButton(
                                text = "忽略此版本",
                                modifier = Modifier.weight(1f),
                                onClick = {
                                    onIgnoreVersion(info.versionCode)
                                    onDismiss()
                                },
                            )
                        }
                    }
                }

                MobileUpdatePhase.DOWNLOADING -> {
                    Text(
                        text = "正在下载并校验安装包，请勿退出应用…",
                        color = DorrerixColors.textSecondary,
                        fontSize = 13.5.sp,
                    )
                    // For example, percent 37 gives 0.37; values outside 0–100 are clamped to the
                    // bar's bounds.
                    val fraction = (progress.percent / 100f).coerceIn(0f, 1f)
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(7.dp)
                            .clip(DorrerixDimens.corner2Px)
                            .background(Color.White.copy(alpha = 0.14f)),
                    ) {
                        // The fill never drops below 2% of the width, so a gold sliver shows even
                        // at 0%.
                        Box(
                            modifier = Modifier
                                .fillMaxHeight()
                                .fillMaxWidth(fraction.coerceAtLeast(0.02f))
                                .clip(DorrerixDimens.corner2Px)
                                .background(DorrerixColors.goldPrimary),
                        )
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top,
                    ) {
                        // When the total size is unknown (zero), only the downloaded amount is
                        // shown, with no "/ total".
                        Text(
                            text = if (progress.totalBytes > 0L) {
                                "${AppUpdater.formatBytes(progress.downloadedBytes)} / " +
                                    AppUpdater.formatBytes(progress.totalBytes)
                            } else {
                                AppUpdater.formatBytes(progress.downloadedBytes)
                            },
                            color = DorrerixColors.textMuted,
                            fontSize = 12.sp,
                        )
                        Text(
                            text = "${progress.percent}%",
                            color = DorrerixColors.goldPrimary,
                            fontSize = 12.5.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                    // Cancel does the same as back during a download: the job stops and the offer
                    // screen returns.
                    if (!forceUpdate) {
                        MobileOutlineButton(
                            text = "取消下载",
                            modifier = Modifier.fillMaxWidth(),
                            onClick = {
                                downloadJob.value?.cancel()
                                phase = MobileUpdatePhase.PROMPT
                            },
                        )
                    }
                }

                MobileUpdatePhase.NEEDS_PERMISSION -> {
                    Text(
                        text = "安装包已下载完成。请在系统设置中允许「赞片」安装未知来源应用，" +
                            "授权返回后将自动继续安装。",
                        color = DorrerixColors.textSecondary,
                        fontSize = 13.5.sp,
                        lineHeight = 20.sp,
                    )
                    // If the settings page can't be opened, the dialog goes straight to the
                    // browser fallback with its own message.
                    MobileGoldButton(
                        text = "去开启安装权限",
                        icon = Icons.Rounded.Security,
                        modifier = Modifier.fillMaxWidth(),
                        onClick = {
                            val opened = AppUpdater.openUnknownSourcesSettings(context)
                            if (!opened) {
                                resultMessage = "无法打开系统授权页面，请点击下方通过浏览器下载安装"
                                phase = MobileUpdatePhase.INSTALL_FALLBACK
                            }
                        },
                    )
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // `attemptInstall` returns Unit, which is never null, so `startDownload`
                        // runs only when no file exists or it has been deleted.
                        MobileOutlineButton(
                            text = "已开启，继续安装",
                            modifier = Modifier.weight(1f),
                            onClick = {
                                downloadedFile?.takeIf { it.exists() }
                                    ?.let { attemptInstall(context, it) }
                                    ?: startDownload()
                            },
                        )
                        if (!forceUpdate) {
                            MobileOutlineButton(
                                text = "稍后",
                                modifier = Modifier.weight(1f),
                                onClick = onDismiss,
                            )
                        }
                    }
                }

                // Reached when the installer launch was refused or the permission page could not
                // be opened; `resultMessage` says which.
                MobileUpdatePhase.INSTALL_FALLBACK -> {
                    Text(
                        text = resultMessage.ifBlank { "请通过系统浏览器下载安装包完成更新" },
                        color = DorrerixColors.goldLight,
                        fontSize = 13.5.sp,
                        lineHeight = 20.sp,
                    )
                    // The raw URL is shown, cut to two lines, so the user can see where the
                    // browser will download from.
                    Text(
                        text = info.apkUrl,
                        color = DorrerixColors.textMuted,
                        fontSize = 11.5.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    MobileGoldButton(
                        text = "浏览器打开下载",
                        icon = Icons.Rounded.OpenInBrowser,
                        modifier = Modifier.fillMaxWidth(),
                        onClick = { openInBrowser() },
                    )
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Retrying goes through `attemptInstall` again, so it may land in
                        // NEEDS_PERMISSION, return here, or launch the installer; a missing file
                        // triggers a fresh download.
                        MobileOutlineButton(
                            text = "重试安装",
                            modifier = Modifier.weight(1f),
                            onClick = {
                                downloadedFile?.takeIf { it.exists() }
                                    ?.let { attemptInstall(context, it) }
                                    ?: startDownload()
                            },
                        )
                        if (!forceUpdate) {
                            MobileOutlineButton(
                                text = "关闭",
                                modifier = Modifier.weight(1f),
                                onClick = onDismiss,
                            )
                        }
                    }
                }

                // Reached only from a failed `downloadApk`.
                MobileUpdatePhase.ERROR -> {
                    Text(
                        text = resultMessage.ifBlank { "更新失败，请检查网络连接后重试" },
                        color = DorrerixColors.danger,
                        fontSize = 13.5.sp,
                        lineHeight = 20.sp,
                    )
                    // Retry always starts a fresh download, cancelling any leftover job and
                    // resetting progress.
                    MobileGoldButton(
                        text = "重试下载",
                        icon = Icons.Rounded.Download,
                        modifier = Modifier.fillMaxWidth(),
                        onClick = { startDownload() },
                    )
                    // In a forced update no close button is offered, so retrying is the only way
                    // out.
                    if (!forceUpdate) {
                        MobileOutlineButton(
                            text = "关闭",
                            modifier = Modifier.fillMaxWidth(),
                            onClick = onDismiss,
                        )
                    }
                }
            }
        }
    }
}
