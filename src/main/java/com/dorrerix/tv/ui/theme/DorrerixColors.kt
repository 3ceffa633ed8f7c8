package com.dorrerix.tv.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Dorrerix 设计系统 · 液态玻璃（Liquid Glass）+ 黄金（Gold）配色。
 *
 *   - 背景保持深黑
 *   - 表面用半透明玻璃色 + 发际线边框 + 顶部高光层
 *   - 品牌金用于点缀
 */
object DorrerixColors {

    // ---------- 背景层 ----------
    val bgObsidian     = Color(0xFF07090E)   // 主背景
    val bgElevated     = Color(0xFF0E121B)   // 微微抬高的背景
    val surfaceDark    = Color(0xFF111520)   // 实心卡片底

    // ---------- 玻璃表面层（液态核心）----------
    // 基础玻璃：深色半透明
    val glassBase      = Color(0x7A0C101A)
    /**
     * Alpha 0xA8 is 168/255, about 66%, compared with 0x7A (about 48%) for glassBase. The focused
     * panel therefore covers noticeably more of what is behind it.
     */
    val glassBaseFocused = Color(0xA81A2233) // 聚焦态更亮、更不透明
    val glassBaseDeep  = Color(0x9E080B12)   // 更深更不透明的玻璃

    // 顶部高光（模拟液态表面折射光）
    val glassSpecularTop    = Color(0x0EFFFFFF)
    val glassSpecularMid    = Color(0x04FFFFFF)
    val glassSpecularBottom = Color(0x06FFFFFF)

    // ---------- 品牌金 ----------
    val goldPrimary     = Color(0xFFF5C469)
    val goldLight       = Color(0xFFFDE0A1)
    val goldDeep        = Color(0xFFD99A32)

    // 金色玻璃
    val goldGlassFill   = Color(0xD9ECA93E)   // 85% alpha 金色玻璃
    val goldGlassSubtle = Color(0x26F5C469)   // 15% alpha 金微光

    val goldOnSurface   = Color(0xFF0A0C10)   // 金上的字用深色
    val goldGlow        = Color(0x40F5C469)   // 聚焦光晕 25% alpha

    // ---------- 字色 ----------
    val textPrimary     = Color(0xFFF6F8FC)
    val textSecondary   = Color(0xFFCED7E4)
    val textMuted       = Color(0xFF8C98AD)

    // ---------- 发际线（Hairline）----------
    val hairlineRim       = Color(0x14FFFFFF)    // 默认 8% white
    val hairlineRimBright = Color(0x24FFFFFF)    // 亮边 14% white
    val hairlineRimSubtle = Color(0x0AFFFFFF)    // 弱边（不抢眼时）
    /**
     * The top byte of the ARGB value is alpha, so 0x8C is 140/255, about 55%. 0xB3 below is
     * 179/255, about 70%.
     */
    val hairlineGold      = Color(0x8CF5C469)    // Gold Liquid Glass 边框 55%
    val hairlineGoldBright= Color(0xB3FDE0A1)    // 亮金边 70%

    // ---------- 功能色 ----------
    val danger  = Color(0xFFF87171)
    val success = Color(0xFF4ADE80)

    // ---------- 别名 ----------
    val surfaceGlass        = glassBase
    /**
     * These aliases copy values declared earlier, as properties initialize in declaration order.
     * Keep them below their targets, and remember that editing a target also changes its alias.
     */
    val surfaceGlassFocused = glassBaseFocused
    val borderSubtle        = hairlineRim

    // ---------- 移动端底栏 ----------
    val creamGlow = Color(0xFFFFF1D2)   // 选中图标与指示器
    val mute      = Color(0xFF6F7A8E)   // 未选中图标
    val dust      = Color(0xFF9AA3B5)   // 未选中文字
}
