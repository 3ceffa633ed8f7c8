package com.dorrerix.mobile.ui.components

import com.dorrerix.tv.data.api.FilmCard
import com.dorrerix.tv.data.api.VodDramaItem
import com.dorrerix.tv.data.api.VodMatchResult
import com.dorrerix.tv.data.api.VodSourceInfo

/**
 * The listed sources, then one for each matched source key the list lacks, named by its match, so
 * a film's matched sources stay selectable when the source list comes back short or empty. Blank
 * and repeated keys are dropped because the source chips are keyed by source key.
 */
fun mergeMobileVodSources(
    sources: List<VodSourceInfo>,
    matches: List<VodMatchResult>,
): List<VodSourceInfo> {
    val merged = sources.filter { it.key.isNotBlank() }.distinctBy { it.key }.toMutableList()
    matches.forEach { match ->
        if (match.sourceKey.isNotBlank() && merged.none { it.key == match.sourceKey }) {
            merged += VodSourceInfo(key = match.sourceKey, name = match.sourceName.ifBlank { match.sourceKey })
        }
    }
    return merged
}

/**
 * A source's search result as a film card, so the shared cards can show it. The id is the item's
 * vod id, not a film id: the detail screen zeroes it before asking the server for the film. The
 * poster prefers pic over picSlide, and the backdrop prefers the reverse.
 */
fun VodDramaItem.toMobileFilmCard(): FilmCard = FilmCard(
    id = id,
    doubanId = doubanId,
    title = name,
    year = year,
    rate = score,
    poster = pic.ifBlank { picSlide },
    backdrop = picSlide.ifBlank { pic },
    genres = vodClass.ifBlank { type }.split(',', '/', '，').map { it.trim() }.filter { it.isNotEmpty() },
    region = area,
    actors = actor.split(',', '/', '，').map { it.trim() }.filter { it.isNotEmpty() },
    synopsis = blurb.cleanMobileVodBlurb(),
    episodeInfo = remarks,
)

/**
 * VOD sources send blurbs as HTML fragments: tags are dropped, the common entities decoded and
 * runs of whitespace folded, so "<p>春天&nbsp;来了</p>" gives "春天 来了". &amp; is decoded last so
 * "&amp;lt;" stays "&lt;".
 */
fun String.cleanMobileVodBlurb(): String = replace(Regex("<[^>]*>"), " ")
    .replace("&nbsp;", " ")
    .replace("&lt;", "<")
    .replace("&gt;", ">")
    .replace("&quot;", "\"")
    .replace("&#39;", "'")
    .replace("&amp;", "&")
    .replace(Regex("\\s+"), " ")
    .trim()
