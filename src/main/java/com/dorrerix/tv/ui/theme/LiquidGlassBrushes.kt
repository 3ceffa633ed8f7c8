package com.dorrerix.tv.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * 液态玻璃（Liquid Glass）画刷集合。
 *
 *   - 深色背景：径向渐变
 *   - 高光渐变（Specular Sheen）：顶部白光，向下渐渐消隐
 *   - 发际线边框（Hairline Rim）：白色 / 金色两种渐变边
 */
object LiquidGlassBrushes {

    /** 整个大屏的深色背景径向渐变 */
    val ambientBackground: Brush = Brush.radialGradient(
        colors = listOf(
            Color(0xFF131A29),
            Color(0xFF0A0D15),
            DorrerixColors.bgObsidian,
        ),
        radius = 1400f
    )

    /** 主卡片玻璃填充：靠底部更不透明 */
    val panelFill: Brush = Brush.verticalGradient(
        0.0f to Color(0x8A101622),
        0.35f to Color(0x8F0B0F17),
        1.0f to Color(0x9E080A10),
    )

    /** 菜单/Dock 填充：靠底部更厚 */
    val dockFill: Brush = Brush.verticalGradient(
        0.0f to Color(0xA3101520),
        0.35f to Color(0xAD0A0D15),
        1.0f to Color(0xBA07090F),
    )

    /** 顶部高光层：从顶部白光渐隐为透明 */
    val specularSheen: Brush = Brush.verticalGradient(
        0.0f to DorrerixColors.glassSpecularTop,
        0.28f to DorrerixColors.glassSpecularMid,
        1.0f to Color.Transparent,
    )

    /** 发际线默认边框 */
    val hairlineRimBrush: Brush = Brush.linearGradient(
        colors = listOf(
            DorrerixColors.hairlineRimBright,
            DorrerixColors.hairlineRimSubtle,
            DorrerixColors.hairlineRim,
        )
    )

    /** Gold Liquid Glass 边框：亮金 → 淡金 */
    val hairlineGoldRimBrush: Brush = Brush.linearGradient(
        colors = listOf(
            DorrerixColors.hairlineGoldBright,
            DorrerixColors.hairlineGold,
            Color(0x4DE09E34),
        )
    )
}
