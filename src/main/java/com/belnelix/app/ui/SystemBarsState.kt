/*
 * Keeps a counter in Compose snapshot state, so readers recompose whenever it changes.
 */
package com.belnelix.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

/**
 * Counts the active requests for light system bar icons.
 */
class SystemBarsState {
    /**
     * Starts at zero, and nothing here bounds or changes it.
     */
    var lightIconRequests by mutableIntStateOf(0)
}
