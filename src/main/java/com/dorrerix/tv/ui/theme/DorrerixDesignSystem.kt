package com.dorrerix.tv.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Shape

// ---- Modifier 扩展（统一设计系统入口）----

/**
 * 液态玻璃面板 —— 按以下顺序合成：
 *   1. 按 shape 裁切（默认 2px 圆角）
 *   2. 底层半透明填充（渐变，面板或 Dock 样式）
 *   3. 顶部高光 sheen（模拟镜面折射）
 *   4. 发际线边框（Hairline Rim）
 *   5. 可选金色变种（Gold Liquid Glass）
 */
fun Modifier.liquidGlassPanel(
    shape: Shape = DorrerixDimens.corner2Px,
    dockStyle: Boolean = false,
    goldRim: Boolean = false,
): Modifier = this
    .clip(shape)
    .background(
        if (dockStyle) LiquidGlassBrushes.dockFill
        else LiquidGlassBrushes.panelFill
    )
    .background(LiquidGlassBrushes.specularSheen)
    .border(
        border = BorderStroke(
            width = DorrerixDimens.hairlineWidth,
            brush = if (goldRim) LiquidGlassBrushes.hairlineGoldRimBrush else LiquidGlassBrushes.hairlineRimBrush
        ),
        shape = shape
    )
