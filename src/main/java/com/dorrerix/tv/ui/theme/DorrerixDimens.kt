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
    val Corner2Px: Shape = RoundedCornerShape(CornerSize(2f))

    /** 海报卡形状，与 Corner2Px 相同 */
    val MediaCardShape = Corner2Px

    /** 默认发际线宽度 */
    val HairlineWidth = 0.75.dp

    /** 聚焦态发际线宽度 */
    val HairlineFocusedWidth = 1.25.dp
}
