/*
 * Undoes the player screen's window changes when its disposable effect ends: the screen-on flag,
 * the forced orientation and the hidden system bars are each reset on the activity window.
 */
package com.dorrerix.mobile.ui.screens.player

import android.app.Activity
import android.content.pm.ActivityInfo
import android.view.WindowManager

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

// 离开播放页时恢复屏幕常亮标志、屏幕方向和系统栏。
internal class ActivityWindowDisposable(
    private val activity: Activity?,
) : DisposableEffectResult {
    override fun dispose() {
        // With a null activity, disposal does nothing.
        val act = activity ?: return
        act.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        act.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        WindowCompat.getInsetsController(
            act.window,
            act.window.decorView,
        ).show(WindowInsetsCompat.Type.systemBars())
    }
}
