/*
 * Runs camera frames through an ML Kit barcode scanner and hands the first non-empty raw value to
 * onCode, using the controller's paused flag to stop further reports.
 */
package com.belnelix.app.feature

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.common.InputImage

internal class CodeAnalyzer(
    private val scanner: BarcodeScanner,
    private val controller: ScannerController,
    private val onCode: (String) -> Unit,
) : ImageAnalysis.Analyzer {
    override fun analyze(image: ImageProxy) {
        val media = image.image
        // Skipped frames must still be closed, or CameraX delivers no further frames.
        if (controller.paused || media == null) {
            image.close()
            return
        }
        scanner.process(InputImage.fromMediaImage(media, image.imageInfo.rotationDegrees))
            .addOnSuccessListener { barcodes ->
                val code = barcodes.firstNotNullOfOrNull { it.rawValue?.takeIf(String::isNotEmpty) }
                // Paused is checked again because several frames may be in flight; only the first
                // result to arrive sets it and calls onCode.
                if (code != null && !controller.paused) {
                    controller.paused = true
                    onCode(code)
                }
            }
            .addOnCompleteListener { image.close() }
    }
}
