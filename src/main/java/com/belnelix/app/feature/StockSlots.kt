/*
 * Renders ManualBarcodeSheet, passing it the caller's dismiss callback unchanged.
 */
package com.belnelix.app.feature

import androidx.compose.runtime.Composable

internal val manualBarcodeSheetContent: @Composable (() -> Unit) -> Unit =
    { dismiss ->
        ManualBarcodeSheet(dismiss)
    }
