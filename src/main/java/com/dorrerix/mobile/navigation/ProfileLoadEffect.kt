/*
 * Invoking this object from a coroutine calls profileVm.load(), giving navigation code a single
 * object that starts the profile load.
 */
package com.dorrerix.mobile.navigation

import com.dorrerix.mobile.ui.screens.profile.MobileProfileViewModel
import kotlinx.coroutines.CoroutineScope

internal class ProfileLoadEffect(
    private val profileVm: MobileProfileViewModel,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        profileVm.load()
    }
}
