/*
 * Shared dp sizes for screen padding, card and control corners, and control height.
 */
package com.belnelix.app.ui

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Centralized spacing/radius tokens. */
object Metrics {
    val screenPadding: Dp = 20.dp
    val cardRadius: Dp = 20.dp
    val controlRadius: Dp = 14.dp
    val controlHeight: Dp = 54.dp
}
