/*
 * Builds the app's page transitions from Compose animation primitives, each merging a fade and a
 * scale with `+` so both run together on the same tween and easing. Forward navigation shrinks
 * toward the user on entry and grows on exit; the pop pair swaps those scale endpoints.
 * `contentTransform` wraps the forward pair in a lambda of the shape `AnimatedContent` takes as
 * its transition spec.
 */
package com.dorrerix.tv.ui.theme

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.togetherWith

/**
 * 页面进出转场——全应用统一。
 *
 * 设计语言：**"淡入 + 微推"**——新页从 98.5% 大小淡入，旧页微微放大到 101.5% 淡出。
 * 营造"往里深入"的空间感。
 *
 * 参数：
 *   - duration：进入 240ms，退出 180ms。
 *   - easing FastOutSlowIn：先快出、再慢结束，自然。
 */
object DorrerixTransitions {
    /**
     * Shared by the fade and scale of both enter transitions, so changing it keeps them in step.
     */
    const val EnterDurationMs = 240
    /**
     * `togetherWith` starts exit and enter at once, so with 180 against 240 the old page is fully
     * transparent 60ms before the new one settles.
     */
    const val ExitDurationMs = 180

    /** 页面进入：淡入 + 从 98.5% 伸到 100%。 */
    val PageEnter: EnterTransition = fadeIn(
        animationSpec = tween(durationMillis = EnterDurationMs, easing = FastOutSlowInEasing),
        initialAlpha = 0f
    ) + scaleIn(
        animationSpec = tween(durationMillis = EnterDurationMs, easing = FastOutSlowInEasing),
        initialScale = 0.985f
    )

    /** 页面退出：淡出 + 从 100% 放大到 101.5%（更快退出）。 */
    val PageExit: ExitTransition = fadeOut(
        animationSpec = tween(durationMillis = ExitDurationMs, easing = FastOutSlowInEasing),
        targetAlpha = 0f
    ) + scaleOut(
        animationSpec = tween(durationMillis = ExitDurationMs, easing = FastOutSlowInEasing),
        targetScale = 1.015f
    )

    /** Pop（返回）方向反过来——让返回感觉"从内向外"收回。 */
    val PagePopEnter: EnterTransition = fadeIn(
        animationSpec = tween(durationMillis = EnterDurationMs, easing = FastOutSlowInEasing),
        initialAlpha = 0f
    ) + scaleIn(
        animationSpec = tween(durationMillis = EnterDurationMs, easing = FastOutSlowInEasing),
        initialScale = 1.015f
    )

    /**
     * Shrinks to 0.985, the scale `PageEnter` starts from, mirroring forward entry on return.
     */
    val PagePopExit: ExitTransition = fadeOut(
        animationSpec = tween(durationMillis = ExitDurationMs, easing = FastOutSlowInEasing),
        targetAlpha = 0f
    ) + scaleOut(
        animationSpec = tween(durationMillis = ExitDurationMs, easing = FastOutSlowInEasing),
        targetScale = 0.985f
    )

    /** 将页面进入与退出转场组合成 `ContentTransform`。 */
    fun <S> contentTransform(): AnimatedContentTransitionScope<S>.() -> ContentTransform = {
        PageEnter togetherWith PageExit
    }
}
