/*
 * Counts down the shared lightIconRequests on SystemBarsState when the owning Compose effect
 * leaves composition.
 */
package com.belnelix.app.ui

import androidx.compose.runtime.DisposableEffectResult

/** Releases one light status bar icon request when disposed. */
internal class LightStatusBarIconsDisposable(
    private val bars: SystemBarsState,
) : DisposableEffectResult {
    override fun dispose() {
        bars.lightIconRequests -= 1
    }
}
