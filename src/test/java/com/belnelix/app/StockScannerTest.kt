/*
 * The camera scan in the Stock tab. The scanner asks for the camera permission and, with no
 * camera here, shows its own unavailable view with the typed-barcode way out. With a camera put in
 * Robolectric's camera service CameraX binds the scanner; ML Kit's decoder can't run here, so a
 * decoded value is handed on as CodeAnalyzer hands it, through the bound analyzer's callback, and
 * must open the product page looked up with method camera.
 */
package com.belnelix.app

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import android.util.Size
import androidx.camera.core.ImageAnalysis
import androidx.camera.lifecycle.LifecycleCamera
import androidx.camera.lifecycle.ProcessCameraProvider
import com.google.mlkit.common.sdkinternal.MlKitContext
import java.time.Duration
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder

class StockScannerTest : AyseSignedInTest() {
    /** What the merged manifest's MlKitInitProvider does on a device; Robolectric starts no providers. */
    @Before
    fun startMlKit() {
        MlKitContext.initializeIfNeeded(app)
    }

    /** CameraX keeps one provider per process: let the next test start it against its own cameras. */
    @After
    fun shutDownCamera() {
        ProcessCameraProvider.shutdown().get(10, TimeUnit.SECONDS)
    }

    @Test
    fun scannerAsksForTheCameraThenShowsTheUnavailableView() {
        val scenario = openStockTab()
        tap("Kamerayla Tara")
        waitFor("Barkod Okut")
        // The user allows the camera in the system dialog.
        scenario.onActivity { activity ->
            val request = shadowOf(activity).lastRequestedPermission
            assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        }
        waitFor("Kamera kullanılamıyor")
        tap("Barkodu elle yaz")
        waitFor("Barkodun son 6 hanesini yazın")
    }

    @Test
    fun decodedBarcodeOpensTheProductPageWithMethodCamera() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val chars = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(chars).apply {
            set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
            set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED)
            set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
            set(CameraCharacteristics.FLASH_INFO_AVAILABLE, false)
            set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, intArrayOf(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE))
            set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, 1920, 1080))
            // Internal formats: YUV_420_888, BLOB (JPEG), IMPLEMENTATION_DEFINED (PRIVATE).
            set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder().apply {
                for (format in listOf(0x23, 0x21, 0x22)) addOutputSize(format, Size(1920, 1080)).addOutputSize(format, Size(640, 480))
            }.build())
        }
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", chars)
        openStockTab()
        tap("Kamerayla Tara")
        waitFor("Ürün barkodunu çerçeveye hizalayın")
        // CameraX binds after delayed tasks: let Robolectric's clock run on while waiting.
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); boundAnalysis() != null }
        @Suppress("UNCHECKED_CAST")
        val onCode = readField(readField(boundAnalysis()!!, "mSubscribedAnalyzer")!!, "onCode") as (String) -> Unit
        onCode("1000000300001")
        waitFor("ÇARŞI STANDI")
        val log = serverLog().first()
        assertEquals("1000000300001" to "camera", log.barcode to log.method)
    }

    /** The ImageAnalysis bound to CameraX (its analyzer is the scanner's CodeAnalyzer), if any. */
    private fun boundAnalysis(): ImageAnalysis? {
        val provider = ProcessCameraProvider.getInstance(app).get()
        val repo = readField(readField(provider, "lifecycleCameraProvider")!!, "lifecycleCameraRepository")!!
        val cameras = repo.javaClass.getDeclaredMethod("getLifecycleCameras").apply { isAccessible = true }.invoke(repo) as Collection<*>
        return cameras.flatMap { (it as LifecycleCamera).useCases }.filterIsInstance<ImageAnalysis>().singleOrNull()
    }

    private fun readField(owner: Any, name: String): Any? =
        owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner)
}
