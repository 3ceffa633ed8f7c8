/*
 * Draws a brand mark in Compose: a vector emblem built from filled, gradient-painted paths on a
 * Canvas, a gradient-filled text wordmark, and a row that sets the two side by side. The emblem
 * scales every coordinate by the canvas width and height, so its proportions follow whatever size
 * the caller's modifier gives it. Shapes are painted in source order, so later ones cover earlier
 * ones where they overlap. The logo composes both pieces at fixed sizes and turns the glow off.
 */
package com.dorrerix.tv.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The canvas takes its size only from the modifier, so with the default Modifier it has zero size
 * and every point collapses to the origin, leaving nothing visible.
 */
@Composable
fun DorrerixEmblem(
    modifier: Modifier = Modifier,
    showGlow: Boolean = true,
) {
    Canvas(modifier = modifier) {
        // All shapes are placed as fractions of the canvas size.
        val w = size.width
        // Width and height scale separately, so a non-square canvas stretches the shapes; in
        // DorrerixLogo's 34 by 28 dp box the toe's right tip lands at about x 32 dp but y 20.4 dp.
        val h = size.height

        // The last lineTo returns exactly to the start point, so close() adds no visible segment
        // and the straight bottom edge sits at 94% of the height.
        val toe = Path().apply {
            moveTo(w * 0.36f, h * 0.94f)
            cubicTo(w * 0.42f, h * 0.85f, w * 0.49f, h * 0.77f, w * 0.56f, h * 0.75f)
            lineTo(w * 0.94f, h * 0.73f)
            cubicTo(w * 0.96f, h * 0.73f, w * 0.95f, h * 0.79f, w * 0.92f, h * 0.85f)
            cubicTo(w * 0.88f, h * 0.91f, w * 0.83f, h * 0.94f, w * 0.75f, h * 0.94f)
            lineTo(w * 0.36f, h * 0.94f)
            close()
        }
        drawPath(
            path = toe,
            brush = Brush.linearGradient(
                colorStops = arrayOf(
                    0f to Color(0xFF7B4C1A),
                    0.22f to Color(0xFFB87B2E),
                    0.62f to Color(0xFFE7B058),
                    1f to Color(0xFFF6CB7B),
                ),
                start = Offset(w * 0.36f, h * 0.89f),
                end = Offset(w * 0.94f, h * 0.8f),
            ),
        )

        // This shape ends its outline at (0.73, 0.36), the same point where the shin and
        // innerStroke paths start, so the three shapes meet at one shared corner.
        val calf = Path().apply {
            moveTo(w * 0.08f, h * 0.28f)
            cubicTo(w * 0.10f, h * 0.14f, w * 0.19f, h * 0.06f, w * 0.31f, h * 0.07f)
            cubicTo(w * 0.52f, h * 0.09f, w * 0.71f, h * 0.12f, w * 0.86f, h * 0.16f)
            cubicTo(w * 0.96f, h * 0.19f, w * 0.98f, h * 0.31f, w * 0.91f, h * 0.40f)
            lineTo(w * 0.73f, h * 0.36f)
            cubicTo(w * 0.76f, h * 0.33f, w * 0.72f, h * 0.30f, w * 0.64f, h * 0.29f)
            cubicTo(w * 0.46f, h * 0.27f, w * 0.28f, h * 0.27f, w * 0.08f, h * 0.28f)
            close()
        }
        drawPath(
            path = calf,
            brush = Brush.linearGradient(
                colorStops = arrayOf(
                    0f to Color(0xFFFFF4D2),
                    0.28f to Color(0xFFFFFCEB),
                    0.58f to Color(0xFFF3C06A),
                    0.84f to Color(0xFFD9983E),
                    1f to Color(0xFFC2822E),
                ),
                start = Offset(w * 0.1f, h * 0.08f),
                end = Offset(w * 0.92f, h * 0.36f),
            ),
        )

        // Drawn after the calf, this path covers the calf's lower right end, roughly x 0.73 to 0.9
        // and y 0.18 to 0.44, wherever the two overlap.
        val shin = Path().apply {
            moveTo(w * 0.73f, h * 0.36f)
            cubicTo(w * 0.78f, h * 0.31f, w * 0.85f, h * 0.24f, w * 0.89f, h * 0.18f)
            cubicTo(w * 0.97f, h * 0.22f, w * 0.98f, h * 0.34f, w * 0.90f, h * 0.44f)
            cubicTo(w * 0.76f, h * 0.60f, w * 0.56f, h * 0.78f, w * 0.38f, h * 0.93f)
            cubicTo(w * 0.28f, h * 0.97f, w * 0.17f, h * 0.95f, w * 0.13f, h * 0.86f)
            cubicTo(w * 0.12f, h * 0.83f, w * 0.12f, h * 0.81f, w * 0.15f, h * 0.79f)
            cubicTo(w * 0.36f, h * 0.67f, w * 0.58f, h * 0.51f, w * 0.73f, h * 0.36f)
            close()
        }
        drawPath(
            path = shin,
            brush = Brush.linearGradient(
                colorStops = arrayOf(
                    0f to Color(0xFFF0BC65),
                    0.26f to Color(0xFFCB8B36),
                    0.55f to Color(0xFFF4C570),
                    0.82f to Color(0xFFFFE4A8),
                    1f to Color(0xFFE3A84E),
                ),
                start = Offset(w * 0.92f, h * 0.24f),
                end = Offset(w * 0.16f, h * 0.92f),
            ),
        )

        // Every colour here is translucent (alpha 0x88, then 0x33, then fully transparent), so
        // this sliver darkens the shin beneath it and fades out toward its lower end near (0.33,
        // 0.82).
        val innerStroke = Path().apply {
            moveTo(w * 0.73f, h * 0.36f)
            cubicTo(w * 0.76f, h * 0.39f, w * 0.75f, h * 0.45f, w * 0.69f, h * 0.52f)
            cubicTo(w * 0.57f, h * 0.63f, w * 0.44f, h * 0.74f, w * 0.33f, h * 0.82f)
            cubicTo(w * 0.46f, h * 0.69f, w * 0.61f, h * 0.52f, w * 0.73f, h * 0.36f)
            close()
        }
        drawPath(
            path = innerStroke,
            brush = Brush.linearGradient(
                colors = listOf(
                    Color(0x886E4215),
                    Color(0x33A86C24),
                    Color.Transparent,
                ),
                start = Offset(w * 0.74f, h * 0.37f),
                end = Offset(w * 0.34f, h * 0.82f),
            ),
        )

        // The gradient radius equals the circle radius, so the glow reaches full transparency
        // exactly at the circle's rim; the radius follows width only, giving about 3.2 dp on a 34
        // dp wide canvas.
        if (showGlow) {
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(
                        Color(0xEEFFFFFF),
                        Color(0x55FFE8B0),
                        Color.Transparent,
                    ),
                    center = Offset(w * 0.28f, h * 0.275f),
                    radius = w * 0.095f,
                ),
                radius = w * 0.095f,
                center = Offset(w * 0.28f, h * 0.275f),
            )
        }

        // Drawn last, this wedge sits over the glow, the calf and the shin; it spans x 0.185 to
        // about 0.44 and y 0.345 to 0.725.
        val ankle = Path().apply {
            moveTo(w * 0.185f, h * 0.39f)
            cubicTo(w * 0.185f, h * 0.355f, w * 0.205f, h * 0.345f, w * 0.235f, h * 0.365f)
            lineTo(w * 0.415f, h * 0.50f)
            cubicTo(w * 0.44f, h * 0.52f, w * 0.44f, h * 0.555f, w * 0.415f, h * 0.575f)
            lineTo(w * 0.235f, h * 0.705f)
            cubicTo(w * 0.205f, h * 0.725f, w * 0.185f, h * 0.71f, w * 0.185f, h * 0.675f)
            close()
        }
        drawPath(
            path = ankle,
            brush = Brush.linearGradient(
                colors = listOf(
                    Color(0xFFFFFDF8),
                    Color(0xFFF6E6C6),
                    Color(0xFFEAD2AA),
                ),
                start = Offset(w * 0.18f, h * 0.36f),
                end = Offset(w * 0.42f, h * 0.70f),
            ),
        )
    }
}

/**
 * With no start or end given, the vertical gradient spans the text's drawing height. Callers that
 * pass the sizes positionally must give fontSize before letterSpacing, because modifier comes
 * last.
 */
@Composable
fun DorrerixWordmark(
    fontSize: TextUnit = 16.sp,
    letterSpacing: TextUnit = 3.2.sp,
    modifier: Modifier = Modifier,
) {
    BasicText(
        text = "DORRERIX",
        modifier = modifier,
        style = TextStyle(
            brush = Brush.verticalGradient(
                colors = listOf(
                    Color(0xFFFFFDF8),
                    Color(0xFFF6E7CC),
                    Color(0xFFE7CEAA),
                ),
            ),
            fontSize = fontSize,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = letterSpacing,
        ),
    )
}

@Composable
fun DorrerixLogo(modifier: Modifier = Modifier) {
    // spacedBy puts 8 dp between the emblem and the text, and CenterVertically centres the 28 dp
    // emblem against the text's line height.
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The size is fixed here, so the emblem's proportions are set by this 34 by 28 dp box
        // rather than by the caller's modifier, which applies to the whole row.
        DorrerixEmblem(
            modifier = Modifier.size(width = 34.dp, height = 28.dp),
            showGlow = false,
        )
        // These values are slightly smaller than the wordmark's defaults of 16 sp and 3.2 sp.
        DorrerixWordmark(fontSize = 15.5.sp, letterSpacing = 3.sp)
    }
}
