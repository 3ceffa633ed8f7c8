/*
 * Click handler bound to one watch-history item, which it passes to onResumeHistory on every
 * invocation.
 */
package com.dorrerix.mobile.ui.screens.home

import com.dorrerix.tv.data.api.WatchHistoryItem

/** 点击继续观看条目时回调。 */
internal class ResumeHistoryClick(
    private val onResumeHistory: (WatchHistoryItem) -> Unit,
    private val item: WatchHistoryItem,
) : () -> Unit {
    override fun invoke() = onResumeHistory(item)
}
