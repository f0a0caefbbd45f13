/*
 * The Stock tab's full-screen camera scanner for product barcodes. It is built like
 * AttendanceScanScreen: a CameraScannerView in Barcode mode under a ScanFrameOverlay, or
 * CameraUnavailableView when the camera is refused or missing, with close and torch controls on
 * top. A decoded code opens ProductLookupSheet over the scanner with method "camera"; the analyzer
 * pauses itself on each code and resumes once that sheet is dismissed. The manual-entry action is
 * the caller's onManualEntry.
 */
package com.belnelix.app.feature

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.belnelix.app.R
import com.belnelix.app.ui.AppButton
import com.belnelix.app.ui.ButtonKind
import com.belnelix.app.ui.LightStatusBarIcons
import com.belnelix.app.ui.LocalOverlays
import com.belnelix.app.ui.navigationBarBottom

/** Stok sekmesinin kamera ile barkod okutma ekranı. */
@Composable
fun BarcodeScannerScreen(onClose: () -> Unit, onManualEntry: () -> Unit) {
    LightStatusBarIcons()

    val overlays = LocalOverlays.current
    val haptics = rememberHaptics()
    val scanner = remember { ScannerController() }
    RecheckCameraPermission(scanner)

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        when (scanner.state) {
            CameraState.Denied, CameraState.Unavailable ->
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CameraUnavailableView(
                        scanner.state,
                        alternativeTitle = "Barkodu elle yaz",
                        alternativeAction = onManualEntry,
                    )
                }
            else -> {
                CameraScannerView(
                    controller = scanner,
                    mode = ScanMode.Barcode,
                    onCode = { code ->
                        haptics.success()
                        overlays.sheet(onDismissed = { scanner.resume() }) { dismiss ->
                            ProductLookupSheet(code, "camera", dismiss)
                        }
                    },
                )
                ScanFrameOverlay(aspectRatio = 1.6f, isActive = true)
            }
        }

        // Close + torch controls.
        ScannerTopBar("Barkod Okut", scanner, onClose)

        // Hint and the manual-entry way out, only over a live camera.
        if (scanner.state == CameraState.Running || scanner.state == CameraState.Idle) {
            Column(
                Modifier
                    .align(Alignment.BottomCenter)
                    .widthIn(max = 560.dp)
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp)
                    .padding(bottom = navigationBarBottom() + 20.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                ScannerHint("Ürün barkodunu çerçeveye hizalayın")
                AppButton("Barkodu Yaz", icon = R.drawable.ic_keyboard, kind = ButtonKind.OnDark, onClick = onManualEntry)
            }
        }
    }
}
