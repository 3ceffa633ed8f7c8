/*
 * Shared Compose building blocks for the phone screens: two button styles, a selectable chip, a
 * loading box, a section header and a poster card with a wrapper that takes a width. Their
 * colours, rims and corner shapes come from the theme objects, so every screen draws them alike.
 * None keeps state of its own, and every tap goes back through the onClick passed in. Where a
 * caller's modifier is given, it starts the chain, so its size and placement wrap the styled
 * content.
 */
package com.dorrerix.mobile.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.dorrerix.tv.data.api.FilmCard
import com.dorrerix.tv.ui.theme.DorrerixColors
import com.dorrerix.tv.ui.theme.DorrerixDimens
import com.dorrerix.tv.ui.theme.LiquidGlassBrushes
import com.dorrerix.tv.ui.theme.liquidGlassPanel

/**
 * 手机端共用组件：与电视端同一套液态玻璃 + 黄金设计语言（DorrerixColors、LiquidGlassBrushes、
 * liquidGlassPanel），2px 硬倒角。
 */

/** 主操作按钮：金色玻璃填充，深色字；加载中以转圈代替图标。 */
@Composable
fun MobileGoldButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    enabled: Boolean = true,
    loading: Boolean = false,
) {
    // Clip runs before the gradient so the fill takes the corner shape, and clickable runs before
    // padding so the whole padded button takes taps. Taps are off while loading even when enabled,
    // but alpha follows enabled only: enabled true with loading true stays fully opaque and
    // ignores taps.
    Row(
        modifier = modifier
            .clip(DorrerixDimens.corner2Px)
            .background(
                Brush.verticalGradient(
                    listOf(DorrerixColors.goldLight, DorrerixColors.goldPrimary, DorrerixColors.goldDeep),
                ),
            )
            .border(DorrerixDimens.hairlineWidth, LiquidGlassBrushes.hairlineGoldRimBrush, DorrerixDimens.corner2Px)
            // A disabled button stays visible but faded, and ignores taps.
            .alpha(if (enabled) 1f else 0.45f)
            .clickable(enabled = enabled && !loading, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 9.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Loading wins over the icon: with both given, only the spinner shows, and the label
        // always follows it.
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                color = DorrerixColors.goldOnSurface,
                strokeWidth = 2.dp,
            )
        } else if (icon != null) {
            Icon(icon, contentDescription = null, tint = DorrerixColors.goldOnSurface, modifier = Modifier.size(18.dp))
        }
        // One ellipsised line keeps the button height fixed when a label is longer than a
        // full-width button.
        Text(
            text = text,
            color = DorrerixColors.goldOnSurface,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * 次要按钮：液态玻璃面板 + 发际线边；[active] 时换金边金字。
 */
@Composable
fun MobileOutlineButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    active: Boolean = false,
    compact: Boolean = false,
) {
    // One tint colours both icon and label, so active switches them together with the gold rim.
    val tint = if (active) DorrerixColors.goldLight else DorrerixColors.textPrimary
    // compact shrinks the padding from 16 by 9 dp to 12 by 6 dp, the icon from 18 to 16 dp and the
    // label from 14 to 12.5 sp. Unlike the gold button, this one has no enabled or loading state
    // and always takes taps.
    Row(
        modifier = modifier
            .liquidGlassPanel(goldRim = active)
            .clickable(onClick = onClick)
            .padding(horizontal = if (compact) 12.dp else 16.dp, vertical = if (compact) 6.dp else 9.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            Icon(icon, contentDescription = null, tint = tint, modifier = Modifier.size(if (compact) 16.dp else 18.dp))
        }
        Text(
            text = text,
            color = tint,
            fontSize = if (compact) 12.5.sp else 14.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** 玻璃选择片：选中时淡金底 + 金边 + 金字。 */
@Composable
fun MobileGlassChip(
    text: String,
    selected: Boolean = false,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // selected switches the fill, the rim brush and the label colour and weight together; the
    // caller owns the selection.
    Box(
        modifier = modifier
            .clip(DorrerixDimens.corner2Px)
            .background(if (selected) DorrerixColors.goldGlassSubtle else DorrerixColors.glassBase)
            .border(
                DorrerixDimens.hairlineWidth,
                if (selected) LiquidGlassBrushes.hairlineGoldRimBrush else LiquidGlassBrushes.hairlineRimBrush,
                DorrerixDimens.corner2Px,
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 7.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = if (selected) DorrerixColors.goldLight else DorrerixColors.textSecondary,
            fontSize = 13.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
            maxLines = 1,
        )
    }
}

/** 居中的金色转圈；不给 modifier 时铺满可用空间。 */
@Composable
fun MobileLoadingBox(
    modifier: Modifier = Modifier.fillMaxSize(),
    indicatorSize: Dp = 32.dp,
) {
    // A modifier passed in replaces the fillMaxSize default rather than adding to it, so a caller
    // that still wants the box to fill must include fillMaxSize itself.
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        CircularProgressIndicator(
            modifier = Modifier.size(indicatorSize),
            color = DorrerixColors.goldPrimary,
            strokeWidth = 2.dp,
        )
    }
}

/** 分区标题：金色短竖条 + 标题，左右留出与横滑行相同的 16dp。 */
@Composable
fun MobileSectionHeader(
    title: String,
    modifier: Modifier = Modifier,
) {
    // Horizontal padding comes from DorrerixDimens.spaceLG, so the header lines up with rows that
    // use the same inset.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = DorrerixDimens.spaceLG, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The gold bar is a 3 by 14 dp Box painted by its background, sitting 8 dp before the
        // title.
        Box(
            Modifier
                .width(3.dp)
                .height(14.dp)
                .background(DorrerixColors.goldPrimary),
        )
        Text(
            text = title,
            color = DorrerixColors.textPrimary,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * 海报卡：2:3 封面（评分角标）+ 片名 + 年份·地区。宽度由调用方的 modifier 或网格单元决定。
 */
@Composable
fun MobilePosterCard(
    film: FilmCard,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Clip comes before clickable so the press ripple stays inside the card's corner shape.
    Column(
        modifier = modifier
            .clip(DorrerixDimens.corner2Px)
            .clickable(onClick = onClick),
    ) {
        // The cover's height follows its width at 2:3, so a 110 dp card gets a 165 dp cover; the
        // dark fill shows while the image loads or when there is no poster.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(2f / 3f)
                .clip(DorrerixDimens.corner2Px)
                .background(DorrerixColors.surfaceDark)
                .border(DorrerixDimens.hairlineWidth, LiquidGlassBrushes.hairlineRimBrush, DorrerixDimens.corner2Px),
        ) {
            // A blank poster skips the image request and leaves the dark box.
            if (film.poster.isNotBlank()) {
                AsyncImage(
                    model = film.poster,
                    contentDescription = film.title,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
            // "0" and "0.0" mean unrated, as on the home hero.
            val rate = film.rate.trim()
            // Trimming first means " 8.5 " shows as "8.5" while " 0.0 " is hidden; any other
            // non-empty text is shown as given.
            if (rate.isNotEmpty() && rate != "0" && rate != "0.0") {
                // Declared after the image, the badge draws over it in the top end corner.
                Text(
                    text = rate,
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .background(DorrerixColors.glassBaseDeep)
                        .padding(horizontal = 5.dp, vertical = 1.dp),
                    color = DorrerixColors.goldPrimary,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
        Spacer(Modifier.height(5.dp))
        Text(
            text = film.title,
            color = DorrerixColors.textPrimary,
            fontSize = 12.5.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Blank parts are dropped before joining, so year "2020" with region "Japan" gives "2020 ·
        // Japan", and a blank region leaves just "2020" with no stray separator.
        val subline = listOf(film.year, film.region).map { it.trim() }.filter { it.isNotEmpty() }.joinToString(" · ")
        // With both parts blank, the second line is left out and the card is one line shorter.
        if (subline.isNotEmpty()) {
            Text(
                text = subline,
                color = DorrerixColors.textMuted,
                fontSize = 11.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/** 同 [MobilePosterCard]，宽度以 dp 数给出；不给时随网格单元。 */
@Composable
fun MobileFilmCard(
    film: FilmCard,
    onClick: () -> Unit,
    width: Int? = null,
) {
    // A width of 110 gives Modifier.width(110.dp); null passes a bare Modifier, so the parent or
    // grid cell sets the width.
    MobilePosterCard(
        film = film,
        onClick = onClick,
        modifier = if (width != null) Modifier.width(width.dp) else Modifier,
    )
}
