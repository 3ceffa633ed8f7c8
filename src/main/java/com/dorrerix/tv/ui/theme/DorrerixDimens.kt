package com.dorrerix.tv.ui.theme

import androidx.compose.foundation.shape.CornerSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

/**
 * 统一形状/尺寸。Dorrerix 的精髓：**硬切硬倒角**（2px 圆角）。
 */
object DorrerixDimens {
    /** 2px（像素，非 dp）圆角 */
    val corner2Px: Shape = RoundedCornerShape(CornerSize(2f))

    /** 海报卡形状，与 corner2Px 相同 */
    val mediaCardShape = corner2Px

    /** 默认发际线宽度 */
    val hairlineWidth = 0.75.dp

    /** 聚焦态发际线宽度 */
    val hairlineFocusedWidth = 1.25.dp

    // ---------- 移动端间距 ----------
    val space8 = 8.dp
    val spaceMD = 12.dp
    /** 屏幕左右留白，与各行的 16dp 内边距一致 */
    val spaceLG = 16.dp
    /** 横滑行里的海报卡宽度 */
    val carouselCardWidth = 110.dp
}
