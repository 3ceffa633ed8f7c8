/*
 * Cleanup returned from a DisposableEffect that, on disposal, cancels the download job the state
 * holds, if any.
 */
package com.dorrerix.mobile.ui.components

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

internal class DownloadJobDisposable(
    private val downloadJobState: MutableState<Job?>,
) : DisposableEffectResult {
    override fun dispose() {
        downloadJobState.value?.cancel()
    }
}
