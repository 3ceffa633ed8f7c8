/*
 * Draws the top of a film detail list: a cropped backdrop under a darkening gradient, with the
 * poster, title and metadata rows laid over its lower part. The backdrop URL, poster URL and film
 * card are fixed at construction, and each call to invoke renders them from a lazy list item
 * without keeping state between calls. Each text row below the title comes from FilmCard fields
 * and is dropped when its source is blank or empty.
 */
package com.dorrerix.mobile.ui.screens.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import com.dorrerix.tv.data.api.FilmCard
import com.dorrerix.tv.ui.theme.LiquidGlassBrushes
import com.dorrerix.tv.ui.theme.DorrerixColors
import com.dorrerix.tv.ui.theme.DorrerixDimens

/**
 * Header item for a lazy list, invoked with the item's scope inside a LazyListScope item call.
 */
internal class MobileDetailHeaderItem(
    private val backdrop: String,
    private val film: FilmCard,
    private val poster: String,
) {
    /**
     * Called like a function with the item scope, so a list can write item { header(this) }; the
     * layout uses only the constructor values.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Children of this Box stack in declaration order, so the gradient paints over the
        // backdrop and the poster row paints over both.
        Box(modifier = Modifier.fillMaxWidth()) {
            // A blank backdrop draws no image, but the gradient below still fills the same 250dp
            // band.
            if (backdrop.isNotBlank()) {
                AsyncImage(
                    model = backdrop,
                    contentDescription = null,
                    modifier = Modifier.fillMaxWidth().height(250.dp),
                    contentScale = ContentScale.Crop,
                )
            }
            // The gradient matches the backdrop's height and ends in bgObsidian, so the image's
            // bottom edge blends into the page background.
            Box(
                modifier = Modifier.fillMaxWidth().height(250.dp).background(brush = Brush.verticalGradient(0.0f to Color(0x8807090E), 0.5f to Color(0xCC07090E), 1.0f to DorrerixColors.bgObsidian)),
            )
            // The 54dp top padding after the status bar inset, with bottom alignment, lets the
            // poster and text sit over the lower part of the 250dp band.
            Row(
                modifier = Modifier.fillMaxWidth().statusBarsPadding().padding(start = 16.dp, top = 54.dp, end = 16.dp, bottom = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.Bottom,
            ) {
                // The width and 2:3 ratio fix the poster at 104dp by about 156dp; clip, background
                // and border share corner2Px so the placeholder colour and rim follow the rounded
                // shape.
                AsyncImage(
                    model = poster,
                    contentDescription = film.title,
                    modifier = Modifier
                        .width(104.dp)
                        .aspectRatio(2f / 3f)
                        .clip(DorrerixDimens.corner2Px)
                        .background(color = DorrerixColors.surfaceDark)
                        .border(width = DorrerixDimens.hairlineWidth, brush = LiquidGlassBrushes.hairlineRimBrush, shape = DorrerixDimens.corner2Px),
                    contentScale = ContentScale.Crop,
                )
                // Weight gives the text column all width left after the poster and the 14dp gap,
                // so long titles wrap or ellipsize instead of pushing the poster.
                Column(modifier = Modifier.weight(1.0f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(
                        text = film.title,
                        color = DorrerixColors.textPrimary,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                    )
                    // Rating, year, region and duration; blank parts and zero ratings are left out
                    val rate = film.rate.trim()
                    // Only the exact trimmed strings "0" and "0.0" count as no rating; any other
                    // non-empty value is shown.
                    val rating = (if (rate.isEmpty() || rate == "0" || rate == "0.0") null else rate)
                    // listOfNotNull drops missing parts, so rate "8.5", year "2020", blank region
                    // and duration "120 min" give four inputs and three kept parts.
                    val metaParts = listOfNotNull(if (rating == null) null else "★ $rating", film.year.trim().ifEmpty { null }, film.region.trim().ifEmpty { null }, film.duration.trim().ifEmpty { null })
                    // Continuing that example, the joined line is "★ 8.5 · 2020 · 120 min".
                    val metaLine = metaParts.joinToString(separator = " · ")
                    if (metaLine.isNotEmpty()) {
                        Text(text = metaLine, color = DorrerixColors.goldPrimary, fontSize = 12.5.sp)
                    }
                    // At most the first four genres are joined with " / ", on one ellipsized line.
                    if (film.genres.isNotEmpty()) {
                        Text(text = film.genres.take(4).joinToString(separator = " / "), color = DorrerixColors.textSecondary, fontSize = 12.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
                    }
                    // Actors follow the same first-four, one-line rule, after a fixed label.
                    if (film.actors.isNotEmpty()) {
                        Text(text = "主演：" + film.actors.take(4).joinToString(separator = " / "), color = DorrerixColors.textMuted, fontSize = 12.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
                    }
                }
            }
        }
    }
}
