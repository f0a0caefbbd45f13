/*
 * Pointer handler that turns a long press into a success haptic and the server settings sheet.
 */
package com.belnelix.app.feature

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import com.belnelix.app.core.Haptics
import com.belnelix.app.ui.OverlayController

// A press held for 1.5 s without release opens the server settings sheet.
suspend fun AwaitPointerEventScope.serverSettingsLongPress(
    haptics: Haptics,
    overlays: OverlayController,
) {
    awaitFirstDown(requireUnconsumed = false)
    // Null comes only from the 1500 ms timeout; a release or a cancelled gesture in time ends the
    // block with true and shows nothing.
    if (withTimeoutOrNull(1500) { waitForUpOrCancellation(); true } == null) {
        haptics.success()
        overlays.sheet { dismiss -> ServerSettingsSheet(dismiss) }
    }
}
