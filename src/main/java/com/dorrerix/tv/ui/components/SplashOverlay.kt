/*
 * Shows a startup splash: a dark cinematic backdrop with a pulsing lens-shaped light arc, two
 * perspective film strips, a centred logo and a thin progress bar, then reports completion through
 * onFinished. SplashOverlay holds all animation state and one coroutine that runs the progress
 * bar, waits a bounded time for the ready flag, and calls the callback, while two endless
 * animations drive the glow and the film drift. The backdrop values and the progress are read
 * inside draw lambdas, so their frame-by-frame changes only redraw. drawCinemaSplashBackdrop
 * paints its layers back to front and calls drawPerspectiveFilmStrip once per side.
 */
package com.dorrerix.tv.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.EaseInOut
import androidx.compose.animation.core.EaseInOutSine
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorrerix.tv.ui.theme.DorrerixColors
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.sin

/**
 * 启动动画：电影胶卷与凸镜光效背景，进度走完后回调 [onFinished]。
 */
@Composable
fun SplashOverlay(
    visible: Boolean,
    ready: Boolean,
    onFinished: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Bar fill fraction, animated 0 → 0.82 → 1 by the effect below; other composables read it only
    // through a lambda.
    val progressAnimatable = remember { Animatable(0f) }
    // Brightness factor for every backdrop layer, pulsing between 0.45 and 0.68; it is also the
    // base of the film strips' alpha.
    val glowPulse = remember { Animatable(0.45f) }
    // Slides the film frames along each strip while it moves between 0 and 1.
    val filmDrift = remember { Animatable(0f) }
    // Starts false so the logo's alpha and scale animations have a starting value to animate from
    // once the effect flips it.
    var textVisible by remember { mutableStateOf(false) }
    // Lets the wait loop see the latest ready value without restarting the effect, which is keyed
    // on Unit and runs once.
    val readyNow by rememberUpdatedState(ready)

    // The two launched animations are endless child coroutines, so they keep running after
    // onFinished is called and stop only when this effect leaves composition.
    LaunchedEffect(Unit) {
        textVisible = true
        // 光效与胶卷呼吸
        launch { glowPulse.animateTo(0.68f, infiniteRepeatable(tween(1200, easing = EaseInOut), RepeatMode.Reverse)) }
        launch { filmDrift.animateTo(1f, infiniteRepeatable(tween(7200, easing = EaseInOutSine), RepeatMode.Reverse)) }
        // 进度与就绪衔接：最多再等 1.2 秒就绪信号
        progressAnimatable.animateTo(0.82f, tween(1050, easing = FastOutSlowInEasing))
        // Wall-clock polling every 40 ms: the wait ends as soon as ready is true or 1200 ms pass,
        // whichever comes first, so a ready flag that never arrives cannot hold the splash.
        val start = System.currentTimeMillis()
        while (!readyNow && System.currentTimeMillis() - start < 1200L) delay(40)
        // The final step always runs, ready or not. Total time is about 1050 + 260 + 160 = 1470 ms
        // when already ready, and about 2670 ms at most.
        progressAnimatable.animateTo(1f, tween(260, easing = FastOutSlowInEasing))
        // Short hold with the bar full before the callback.
        delay(160)
        onFinished()
    }

    // Both values animate once when textVisible turns true: opacity 0 → 1 over 560 ms and scale
    // 0.95 → 1 over 620 ms.
    val textAlpha by animateFloatAsState(if (textVisible) 1f else 0f, tween(560, easing = FastOutSlowInEasing), label = "splash_logo_alpha")
    val textScale by animateFloatAsState(if (textVisible) 1f else 0.95f, tween(620, easing = FastOutSlowInEasing), label = "splash_logo_scale")

    // Only this block depends on visible. When it turns false, the content fades out and grows to
    // 1.02 over 420 ms; the effect above is outside it and runs regardless.
    AnimatedVisibility(
        visible = visible,
        exit = fadeOut(tween(420, easing = FastOutSlowInEasing)) + scaleOut(tween(420, easing = FastOutSlowInEasing), targetScale = 1.02f),
        modifier = modifier,
    ) {
        BoxWithConstraints(
            modifier = Modifier.fillMaxSize().background(Color(0xFF030407)),
        ) {
            // A square area counts as landscape; this one flag picks every portrait or landscape
            // constant in the backdrop.
            val isPortrait = maxHeight > maxWidth
            // Reading the Animatable values inside the draw lambda makes each pulse or drift frame
            // a redraw only.
            Canvas(modifier = Modifier.fillMaxSize()) {
                drawCinemaSplashBackdrop(
                    glowFactor = glowPulse.value,
                    filmDrift = filmDrift.value,
                    isPortrait = isPortrait,
                )
            }
            
            // The provider lambda defers the progress read to the bar's draw phase.
            SplashOverlayContent(
                textAlpha = textAlpha,
                textScale = textScale,
                progressProvider = { progressAnimatable.value }
            )
        }
    }
}

/** 居中的品牌标志与底部细进度条；进度经 provider 在绘制时读取，进度变化只重绘不重组。 */
@Composable
private fun SplashOverlayContent(
    textAlpha: Float,
    textScale: Float,
    progressProvider: () -> Float,
) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // Alpha and scale go through graphicsLayer, so the logo shrinks about its centre without
        // changing layout.
        Column(
            modifier = Modifier.graphicsLayer {
                alpha = textAlpha
                scaleX = textScale
                scaleY = textScale
            },
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            DorrerixEmblem(modifier = Modifier.size(width = 72.dp, height = 60.dp))
            DorrerixWordmark(fontSize = 22.sp, letterSpacing = 5.sp)
        }
        Canvas(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 72.dp)
                .size(width = 160.dp, height = 2.dp),
        ) {
            // The dim full-width track is drawn first, so the gold fill covers it from the left;
            // for example, progress 0.82 fills 131.2 dp of the 160 dp bar.
            drawRect(DorrerixColors.hairlineRimBright)
            drawRect(DorrerixColors.goldPrimary, size = Size(size.width * progressProvider().coerceIn(0f, 1f), size.height))
        }
    }
}

/**
 * Painter's order: each later layer covers earlier ones. The dark lens circles hide the lower
 * parts of the halo and film strips, and the arc and flares sit on top.
 */
private fun DrawScope.drawCinemaSplashBackdrop(
    glowFactor: Float,
    filmDrift: Float,
    isPortrait: Boolean,
) {
    val w = size.width
    val h = size.height
    // Height of the arc's apex. It is also the halo and flare centre (gradCy uses the same
    // numbers) and the height where the film strips' inner ends finish.
    val upperCurveCenterY = if (isPortrait) h * 0.62f else h * 0.635f

    // 底层竖向渐变
    drawRect(
        brush = Brush.verticalGradient(
            colorStops = arrayOf(
                0.00f to Color(0xFF030407),
                0.46f to Color(0xFF06080D),
                0.64f to Color(0xFF101014),
                1.00f to Color(0xFF020306),
            ),
        ),
    )
    // 焦点辉光
    val lightCx = if (isPortrait) w * 0.5f else w * 0.38f
    val lightCy = if (isPortrait) h * 0.30f else h * 0.35f
    // Portrait uses a much wider radius relative to width so the glow still fills a narrow screen.
    val lightR = if (isPortrait) w * 0.34f else w * 0.16f
    // copy(alpha) replaces the alpha written in each hex literal, so only glowFactor sets opacity:
    // the centre stop ranges 0.45×0.14 ≈ 0.063 to 0.68×0.14 ≈ 0.095.
    val lightColors = listOf(
        Color(0x1CF5C469).copy(alpha = glowFactor * 0.14f),
        Color(0x0AD89B42).copy(alpha = glowFactor * 0.06f),
        Color.Transparent,
    )
    drawCircle(
        brush = Brush.radialGradient(colors = lightColors, center = Offset(lightCx, lightCy), radius = lightR),
        radius = lightR,
        center = Offset(lightCx, lightCy),
    )

    // 居中的放射光晕
    val gradCx = w * 0.5f
    val gradCy = if (isPortrait) h * 0.62f else h * 0.635f
    // By precedence, the glow term belongs to the landscape branch only: landscape radius swings
    // from 0.438w to about 0.447w, while portrait stays fixed at 0.68w.
    val outerR = w * (if (isPortrait) 0.68f else 0.42f + glowFactor * 0.04f)

    // 1. 三层渗透光晕
    drawCircle(
        brush = Brush.radialGradient(
            colors = listOf(
                Color(0x55FFE4AC).copy(alpha = glowFactor * 0.34f),
                Color(0x30D99B42).copy(alpha = glowFactor * 0.20f),
                Color(0x126E5330).copy(alpha = glowFactor * 0.08f),
                Color.Transparent,
            ),
            center = Offset(gradCx, gradCy),
            radius = outerR,
        ),
        radius = outerR,
        center = Offset(gradCx, gradCy),
    )

    // 2. 左右两侧的透视胶片带
    val filmAlpha = glowFactor * 0.72f
    // Left strip first, then right; the strips do not overlap, so the order has no visible effect.
    listOf(true, false).forEach { leftSide ->
        drawPerspectiveFilmStrip(
            isLeft = leftSide,
            alphaScale = filmAlpha,
            drift = filmDrift,
            isPortrait = isPortrait,
        )
    }

    // 3. 大圆弧（凸镜高光）：由弦半宽与拱高求圆半径
    val arcSagitta = if (isPortrait) h * 0.075f else h * 0.165f
    // The half-chord is wider than half the screen, so the arc's ends fall just outside both side
    // edges.
    val arcHalfWidth = w * 0.54f
    // Radius from chord half-width c and sagitta s: R = (c² + s²) / 2s. At 1920×1080 landscape, c
    // = 1036.8 and s = 178.2 give R ≈ 3105.
    val arcR = (arcHalfWidth * arcHalfWidth + arcSagitta * arcSagitta) / (2f * arcSagitta)
    // The centre sits one radius below the apex, so the circle's top touches upperCurveCenterY (y
    // ≈ 686 at 1080 high, centre ≈ 3791).
    val upperCenter = Offset(gradCx, upperCurveCenterY + arcR)

    // The filled circle darkens everything below the apex. Its gradient radius is far smaller than
    // arcR, so most of the disc takes the last, darkest colour.
    drawCircle(
        brush = Brush.radialGradient(
            colorStops = arrayOf(
                0.00f to Color(0xFF242630),
                0.22f to Color(0xFF151822),
                0.52f to Color(0xFF0A0C13),
                0.85f to Color(0xFF04060A),
                1.00f to Color(0xFF020306),
            ),
            center = Offset(gradCx, upperCurveCenterY + h * 0.01f),
            radius = w * (if (isPortrait) 0.85f else 0.58f),
        ),
        radius = arcR,
        center = upperCenter,
    )
    // A second, slightly smaller disc whose top lies 0.145h below the apex, darkening the lower
    // screen a further step.
    val lowerR = arcR * 0.95f
    val lowerCenter = Offset(gradCx, upperCurveCenterY + h * 0.145f + lowerR)
    drawCircle(
        brush = Brush.radialGradient(
            colors = listOf(
                Color(0x33040509),
                Color(0x88030408),
                Color(0xCC020306),
            ),
            center = Offset(gradCx, upperCurveCenterY + h * 0.14f),
            radius = w * (if (isPortrait) 0.82f else 0.55f),
        ),
        radius = lowerR,
        center = lowerCenter,
    )

    // Half the arc's angle, measured from vertical, to where the circle meets the chord. In the
    // example, atan2(1036.8, 3105 − 178.2) ≈ 19.5°.
    val arcHalfAngle = (atan2(arcHalfWidth.toDouble(), (arcR - arcSagitta).toDouble()) * 180.0 / PI).toFloat()
    // −90° points straight up in Compose's clockwise angles, so starting at −109.5° with a 39°
    // sweep draws a top arc centred on the screen.
    val arcStart = -90f - arcHalfAngle
    val arcSweep = arcHalfAngle * 2f
    // drawArc takes the bounding square of the full circle, not the arc's own bounds.
    val arcTopLeft = Offset(upperCenter.x - arcR, upperCenter.y - arcR)

    // 外层粗弧
    drawArc(
        brush = Brush.horizontalGradient(
            colorStops = arrayOf(
                0.00f to Color.Transparent,
                0.14f to Color(0x28C48A3B).copy(alpha = glowFactor * 0.25f),
                0.38f to Color(0x70F5C469).copy(alpha = glowFactor * 0.55f),
                0.50f to Color(0xD9FFF4D6).copy(alpha = glowFactor * 0.90f),
                0.62f to Color(0x70F5C469).copy(alpha = glowFactor * 0.55f),
                0.86f to Color(0x28C48A3B).copy(alpha = glowFactor * 0.25f),
                1.00f to Color.Transparent,
            ),
        ),
        startAngle = arcStart,
        sweepAngle = arcSweep,
        useCenter = false,
        topLeft = arcTopLeft,
        size = Size(arcR * 2, arcR * 2),
        style = Stroke(width = 8.dp.toPx(), cap = StrokeCap.Round),
    )
    // 内芯细线
    drawArc(
        brush = Brush.horizontalGradient(
            colorStops = arrayOf(
                0.00f to Color.Transparent,
                0.06f to Color(0x33A87332).copy(alpha = glowFactor * 0.35f),
                0.28f to Color(0xCCF0B960).copy(alpha = glowFactor * 0.88f),
                0.50f to Color(0xFFFFFBF0).copy(alpha = glowFactor),
                0.72f to Color(0xCCF0B960).copy(alpha = glowFactor * 0.88f),
                0.94f to Color(0x33A87332).copy(alpha = glowFactor * 0.35f),
                1.00f to Color.Transparent,
            ),
        ),
        startAngle = arcStart,
        sweepAngle = arcSweep,
        useCenter = false,
        topLeft = arcTopLeft,
        size = Size(arcR * 2, arcR * 2),
        style = Stroke(width = 1.6f.dp.toPx(), cap = StrokeCap.Round),
    )

    // 中心横向压扁的弧光
    val arcFlareR = w * (if (isPortrait) 0.14f else 0.085f)
    // Scaling about the apex squashes the circle into an ellipse 1.65 × radius wide and 0.52 ×
    // radius tall; in landscape at 1920 wide, that is about 269 × 85 px half-axes.
    withTransform({
            scale(scaleX = 1.65f, scaleY = 0.52f, pivot = Offset(gradCx, gradCy))
        }) {
        drawCircle(
            brush = Brush.radialGradient(
                colorStops = arrayOf(
                    0.00f to Color(0xFFFFFEF6).copy(alpha = glowFactor * 0.96f),
                    0.24f to Color(0xFFFFE6A8).copy(alpha = glowFactor * 0.62f),
                    0.55f to Color(0xFFE6A23C).copy(alpha = glowFactor * 0.22f),
                    1.00f to Color.Transparent,
                ),
                center = Offset(gradCx, gradCy),
                radius = arcFlareR,
            ),
            radius = arcFlareR,
            center = Offset(gradCx, gradCy),
        )
    }
    // 沿弧光心向两翼拉长的光晕
    val streakRadius = w * (if (isPortrait) 0.11f else 0.065f)
    // A 4.2 × 0.09 scale turns the disc into a thin horizontal streak along the arc's apex, about
    // 524 px wide and 11 px tall as half-axes at 1920 wide.
    withTransform({
            scale(scaleX = 4.2f, scaleY = 0.09f, pivot = Offset(gradCx, gradCy))
        }) {
        drawCircle(
            brush = Brush.radialGradient(
                colorStops = arrayOf(
                    0.00f to Color(0xFFFFFDF4).copy(alpha = glowFactor * 0.92f),
                    0.35f to Color(0xFFF7CE78).copy(alpha = glowFactor * 0.42f),
                    1.00f to Color.Transparent,
                ),
                center = Offset(gradCx, gradCy),
                radius = streakRadius,
            ),
            radius = streakRadius,
            center = Offset(gradCx, gradCy),
        )
    }
}

/**
 * 画面两侧近竖、微朝内汇聚的透视胶片带；带身为渐变薄纱，上下边缘为细描线，带长方向分多段画出片格与齿孔。
 * [alphaScale] 随启动片头呼吸；[drift] 0..1 让片格沿带长方向缓慢平移。
 */
private fun DrawScope.drawPerspectiveFilmStrip(
    isLeft: Boolean,
    alphaScale: Float,
    drift: Float,
    isPortrait: Boolean,
) {
    val w = size.width
    val h = size.height
    // The top edge runs from 4% off-screen to 0.42w (left) or from 1.04w to 0.58w (right); the
    // sign of the span mirrors the strip.
    val topStartX = if (isLeft) -0.04f else 1.04f; val topSpanX = 0.46f * if (isLeft) 1f else -1f
    val yStart = if (isPortrait) 0.43f else 0.25f
    val yRise = if (isPortrait) 0.16f else 0.34f
    val yCurve = if (isPortrait) 0.03f else 0.045f
    val bottomStartX = if (isLeft) -0.06f else 1.06f
    val bottomSpanX = 0.46f * if (isLeft) 1f else -1f
    // Vertical gap between the top and bottom edges at the outer end; it shrinks toward the centre
    // to give a perspective taper.
    val bDroop = if (isPortrait) 0.11f else 0.2f

    // Maps t ∈ 0..1, outer end to inner end, to a point on the top edge; the t² term bends the
    // edge downward.
    fun pt(t: Float): Offset {
        val x = w * (topStartX + topSpanX * t)
        // The top edge ends at yStart + yRise + yCurve: 0.25 + 0.34 + 0.045 = 0.635 h in
        // landscape and 0.43 + 0.16 + 0.03 = 0.62 h in portrait. Both match upperCurveCenterY, so
        // the strips' inner ends meet the arc's apex height.
        val ytop = yStart + yRise * t + yCurve * t * t
        return Offset(x, h * ytop)
    }
    fun bPt(t: Float): Offset {
        val x = w * (bottomStartX + bottomSpanX * t)
        // The bottom edge is the top edge moved down by bDroop·(1 − 0.54t): 0.2h at the outer end
        // and 0.092h at the inner end in landscape.
        val y = h * (yStart + yRise * t + yCurve * t * t + bDroop * (1f - 0.54f * t))
        return Offset(x, y)
    }
    // Point a fraction f of the way from p to q; with a top-edge and bottom-edge pair, f = 0 is
    // the top and 1 is the bottom.
    fun lerpP(p: Offset, q: Offset, f: Float) = Offset(p.x + (q.x - p.x) * f, p.y + (q.y - p.y) * f)
    // Closed four-point polygon used for frames and sprocket holes; the corners must be given in
    // order around the shape.
    fun quadPath(p0: Offset, p1: Offset, p2: Offset, p3: Offset) = Path().apply {
        moveTo(p0.x, p0.y); lineTo(p1.x, p1.y); lineTo(p2.x, p2.y); lineTo(p3.x, p3.y); close()
    }

    // The gradient runs from the screen edge to the strip's inner end, so for the right strip it
    // runs right to left and the stops mirror.
    val tEdge = if (isLeft) 0f else w
    val tCtr = if (isLeft) w * 0.42f else w * 0.58f
    // Must equal the loop bound 20 so the last sample lands exactly on t = 1.
    val edgeSegments = 20f
    // Traces the top edge outward-in, then the bottom edge back, so one closed outline covers the
    // whole band.
    val pathBody = Path().apply {
        pt(0f).let { moveTo(it.x, it.y) }
        for (i in 1..20) {
            val p = pt(i.toFloat() / edgeSegments)
            lineTo(p.x, p.y)
        }
        for (i in 20 downTo 0) {
            val b = bPt(i.toFloat() / edgeSegments)
            lineTo(b.x, b.y)
        }
        close()
    }
    drawPath(
            path = pathBody,
            brush = Brush.horizontalGradient(
                colorStops = arrayOf(
                    0.0f to Color.Transparent,
                    0.22f to Color(0x24D4A662).copy(alpha = alphaScale * 0.18f),
                    0.65f to Color(0x34E0B06A).copy(alpha = alphaScale * 0.24f),
                    1.0f to Color.Transparent,
                ),
                startX = tEdge,
                endX = tCtr,
            )
        )

        // The rims are open polylines sampled like the body, so their strokes line up with its
        // edges.
        val topRim = Path().apply {
            pt(0f).let { moveTo(it.x, it.y) }
            for (i in 1..20) {
                val p = pt(i.toFloat() / edgeSegments)
                lineTo(p.x, p.y)
            }
        }
        val botRim = Path().apply {
            bPt(0f).let { moveTo(it.x, it.y) }
            for (i in 1..20) {
                val b = bPt(i.toFloat() / edgeSegments)
                lineTo(b.x, b.y)
            }
        }

        val rimBrush = Brush.horizontalGradient(
            colorStops = arrayOf(
                0.0f to Color.Transparent,
                0.25f to Color(0x30D4A662).copy(alpha = alphaScale * 0.22f),
                0.75f to Color(0x40F5C469).copy(alpha = alphaScale * 0.28f),
                1.0f to Color.Transparent,
            ),
            startX = tEdge,
            endX = tCtr,
        )
        val thin = 0.9f
        drawPath(topRim, rimBrush, style = Stroke(thin.dp.toPx()))
        drawPath(botRim, rimBrush, style = Stroke(thin.dp.toPx()))

        // 随 drift 平移的片格，两端按正弦淡出
        val frameCount = if (!isPortrait) 7 else 5
        // Each frame takes 86% of its 1/frameCount slot, leaving a gap before the next.
        val frameFill = 0.86f
        // The drift moves every frame by at most 0.055 of the strip length.
        val driftShift = drift * 0.055f
        for (k in 0 until frameCount) {
            // Clamping keeps frames off the strip's ends; for example, landscape k = 6 at full
            // drift gives end 6.86/7 + 0.055 ≈ 1.035, cut to 0.96.
            val frameStart = (k.toFloat() / frameCount + driftShift).coerceIn(0.02f, 0.94f)
            val frameEnd = (((k.toFloat() + frameFill) / frameCount) + driftShift).coerceIn(0.02f, 0.96f)
            // Drops a frame whose clamped span is 0.01 or less.
            if (frameEnd <= frameStart + 0.01f) continue
            // sin(mid·π) peaks at mid-strip and tends to 0 at both ends. At k = 0 and no drift in
            // landscape, mid ≈ 0.071, sin ≈ 0.22, and with alphaScale between 0.324 and 0.49 that
            // gives about 0.07–0.11.
            val wave = sin((frameStart + frameEnd) * 0.5f * PI).toFloat().coerceIn(0f, 1f) * alphaScale
            // Skips frames too faint to see.
            if (wave < 0.04f) continue
            val tA = pt(frameStart); val bA = bPt(frameStart)
            val tB = pt(frameEnd); val bB = bPt(frameEnd)
            val frameInset = 0.16f
            // Insetting 16% from the top and from the bottom edge leaves side margins that the
            // sprocket holes fill.
            val seg = quadPath(lerpP(tA, bA, frameInset), lerpP(tB, bB, frameInset), lerpP(tB, bB, 0.84f), lerpP(tA, bA, 0.84f))
            drawPath(
                path = seg,
                color = Color(0xFF06070B).copy(alpha = wave * 0.62f),
            )
            drawPath(
                path = seg,
                color = Color(0xFFD6A864).copy(alpha = wave * 0.14f),
                style = Stroke(0.75f.dp.toPx()),
            )
            // 带侧齿孔
            for (s in 0..3) {
                // Four holes per frame side, starting at 5%, 30%, 55% and 80% of the frame's span.
                val holeStart = (frameStart + (frameEnd - frameStart) * (0.05f + s.toFloat() / 4f))
                // Each hole covers 13% of the span, so s = 3 runs from 80% to 93%.
                val holeEnd = (frameStart + (frameEnd - frameStart) * (0.13f + (s.toFloat() / 4f + 0.05f)))
                val a0 = pt(holeStart); val b0 = bPt(holeStart)
                val a1 = pt(holeEnd); val b1 = bPt(holeEnd)
                // Top-margin holes lie between 4% and 11.5% of the edge-to-edge height, inside the
                // frame's 16% inset.
                val m0 = lerpP(a0, b0, 0.04f); val n0 = lerpP(a0, b0, 0.115f)
                drawPath(quadPath(m0, lerpP(a1, b1, 0.04f), lerpP(a1, b1, 0.115f), n0), Color(0xFF05060A).copy(alpha = wave * 0.78f))
                // Bottom-margin holes mirror them between 88.5% and 96%.
                val p0 = lerpP(a0, b0, 0.885f); val p1 = lerpP(a1, b1, 0.885f)
                drawPath(quadPath(p0, p1, lerpP(a1, b1, 0.96f), lerpP(a0, b0, 0.96f)), Color(0xFF05060A).copy(alpha = wave * 0.78f))
            }
        }
}
