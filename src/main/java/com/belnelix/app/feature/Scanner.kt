/*
 * Shows a live back-camera preview, decodes QR codes or retail barcodes from its frames with ML
 * Kit, and draws the scanning frame and the fallback screen for when the camera can't be used.
 * CameraScannerView asks for the camera permission, then binds a preview and an analysis use case
 * to the lifecycle and reports each decoded value through onCode. It writes camera, torch
 * availability and CameraState into the shared ScannerController, which RecheckCameraPermission
 * and CameraUnavailableView then read. Binding happens asynchronously on the main executor, so a
 * detached flag stops late callbacks from touching a disposed scanner.
 */
package com.belnelix.app.feature

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.belnelix.app.R
import com.belnelix.app.ui.AppButton
import com.belnelix.app.ui.AppIcon
import com.belnelix.app.ui.AppType
import com.belnelix.app.ui.ButtonKind
import com.belnelix.app.ui.Palette
import com.belnelix.app.ui.tappable
import java.util.concurrent.Executors
import kotlin.math.min

/**
 * Setup is keyed on lifecycleOwner and mode, so switching mode rebuilds the scanner and rebinds
 * the camera while the same preview view stays on screen.
 */
@Composable
fun CameraScannerView(
    controller: ScannerController,
    mode: ScanMode,
    onCode: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // The analyzer outlives recompositions, so it reads the latest onCode through this holder
    // instead of capturing a stale lambda.
    val currentOnCode = rememberUpdatedState(onCode)

    var permission by remember { mutableStateOf(context.hasCameraPermission()) }
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        permission = granted
        // A refusal moves the controller to Denied, and a grant resets it to Idle until binding
        // finishes.
        controller.state = if (granted) CameraState.Idle else CameraState.Denied
    }

    LaunchedEffect(Unit) {
        // The request runs once per entry into composition; if permission is already held, nothing
        // is launched.
        if (!permission) launcher.launch(Manifest.permission.CAMERA)
    }
    // İzin sonradan Ayarlar'dan verildiyse uygulamaya dönüldüğünde kamerayı başlat.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        if (!permission && context.hasCameraPermission()) {
            permission = true
            controller.state = CameraState.Idle
        }
    }

    // Without permission nothing is composed here and no effect below is registered.
    if (!permission) return

    // Mod değişse de aynı önizleme görünümü korunur.
    val previewView = remember {
        PreviewView(context).apply {
            scaleType = PreviewView.ScaleType.FILL_CENTER
            implementationMode = PreviewView.ImplementationMode.COMPATIBLE
        }
    }
    AndroidView(factory = { previewView }, modifier = modifier.fillMaxSize())

    // Each run owns its own executor, scanner and listener; onDispose tears all of them down
    // before the next mode's run starts.
    DisposableEffect(lifecycleOwner, mode) {
        val executor = Executors.newSingleThreadExecutor()
        val formats = when (mode) {
            ScanMode.Qr -> intArrayOf(Barcode.FORMAT_QR_CODE)
            ScanMode.Barcode -> intArrayOf(
                Barcode.FORMAT_EAN_13,
                Barcode.FORMAT_EAN_8,
                Barcode.FORMAT_CODE_128,
                Barcode.FORMAT_CODE_39,
                Barcode.FORMAT_CODE_93,
                Barcode.FORMAT_UPC_A,
                Barcode.FORMAT_UPC_E,
                Barcode.FORMAT_ITF,
            )
        }
        // The builder takes the first format separately and the rest as a vararg. For Qr, drop(1)
        // leaves an empty array, so only FORMAT_QR_CODE is set.
        val options = BarcodeScannerOptions.Builder().setBarcodeFormats(formats.first(), *formats.drop(1).toIntArray()).build()
        val scanner = BarcodeScanning.getClient(options)
        val providerFuture = ProcessCameraProvider.getInstance(context)
        var provider: ProcessCameraProvider? = null
        // This is set in onDispose and checked both by the async binding listener and by each
        // analyzer result, so nothing reaches the camera or the caller after teardown.
        var detached = false

        val analyzer = CodeAnalyzer(scanner, controller) { value ->
            if (!detached) currentOnCode.value(value)
        }

        providerFuture.addListener({
            // The provider future can complete after the effect is disposed, for example on a
            // quick mode switch; binding then would leave a camera attached with no cleanup.
            if (detached) return@addListener // efekt kaldırıldıysa kamerayı bağlama
            try {
                val cameraProvider = providerFuture.get()
                provider = cameraProvider
                val preview = Preview.Builder().build()
                preview.setSurfaceProvider(previewView.surfaceProvider)
                val analysis = ImageAnalysis.Builder()
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .build()
                analysis.setAnalyzer(executor, analyzer)
                // Clearing earlier bindings first keeps a previous mode's use cases from staying
                // bound alongside the new ones.
                cameraProvider.unbindAll()
                val camera = cameraProvider.bindToLifecycle(
                    lifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis,
                )
                controller.camera = camera
                // The torch is offered only when the bound camera reports a flash unit.
                controller.hasTorch = camera.cameraInfo.hasFlashUnit()
                controller.state = CameraState.Running
            } catch (_: Exception) {
                // Any failure while getting the provider or binding is shown as Unavailable rather
                // than crashing.
                controller.state = CameraState.Unavailable
            }
        }, ContextCompat.getMainExecutor(context))

        onDispose {
            // The flag is set first so that callbacks still queued see the teardown. The torch is
            // turned off before unbinding, while the camera may still respond.
            detached = true
            controller.setTorch(false)
            // The provider is null if the listener never ran, so the safe call skips unbinding.
            // Close and unbind errors are ignored so that the rest of the cleanup still runs.
            runCatching { provider?.unbindAll() }
            controller.detach()
            runCatching { scanner.close() }
            executor.shutdown()
        }
    }
}

private fun Context.hasCameraPermission(): Boolean =
    ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
        PackageManager.PERMISSION_GRANTED

/**
 * This covers screens that show CameraUnavailableView instead of the scanner: returning from
 * Settings with the camera now allowed moves Denied back to Idle, so the caller can show the
 * scanner again.
 */
@Composable
fun RecheckCameraPermission(controller: ScannerController) {
    val context = LocalContext.current
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        if (controller.state == CameraState.Denied && context.hasCameraPermission()) {
            controller.state = CameraState.Idle
        }
    }
}

/**
 * Darkens everything outside a centered rounded frame and strokes its border. While isActive, the
 * border alpha pulses between 0.95 and about 0.52 every 1100 ms; otherwise it stays at 0.4.
 */
@Composable
fun ScanFrameOverlay(
    aspectRatio: Float,
    isActive: Boolean,
    modifier: Modifier = Modifier,
) {
    val transition = rememberInfiniteTransition(label = "frame")
    val pulse by transition.animateFloat(
        initialValue = 1f,
        targetValue = 0.55f,
        animationSpec = infiniteRepeatable(tween(1100), RepeatMode.Reverse),
        label = "pulse",
    )
    Canvas(modifier.fillMaxSize()) {
        // The frame keeps a 28dp margin on each side and is capped at 420dp. On a 400dp-wide
        // screen it is min(344, 420) = 344dp; with aspectRatio 1.6 the height becomes 215dp.
        val width = min(size.width - 56.dp.toPx(), 420.dp.toPx())
        val height = width / aspectRatio
        val left = (size.width - width) / 2f
        // Çerçeve dikey ortanın biraz üstüne yerleştirilir.
        val top = (size.height - height) / 2f - size.height * 0.06f
        val radius = CornerRadius(22.dp.toPx())

        // Çerçeve dışını karartmak için even-odd yol.
        val clip = Path().apply {
            // Under even-odd filling, the area covered by both the full rectangle and the rounded
            // frame counts twice and is left unfilled, so only the outside is dimmed.
            fillType = PathFillType.EvenOdd
            addRect(Rect(Offset.Zero, size))
            addRoundRect(RoundRect(left, top, left + width, top + height, radius))
        }
        drawPath(clip, Color.Black.copy(alpha = 0.55f))
        drawRoundRect(
            color = Color.White.copy(alpha = if (isActive) pulse * 0.95f else 0.4f),
            topLeft = Offset(left, top),
            size = Size(width, height),
            cornerRadius = radius,
            style = Stroke(width = 3.dp.toPx()),
        )
    }
}

// Kamera kullanılamadığında veya izin reddedildiğinde gösterilir; isteğe bağlı bir alternatif eylem sunar.
@Composable
fun CameraUnavailableView(
    state: CameraState,
    alternativeTitle: String? = null,
    alternativeAction: (() -> Unit)? = null,
) {
    // The Settings intent below needs the package name from this context.
    val context = LocalContext.current
    Column(
        Modifier.widthIn(max = 420.dp).padding(28.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Denied and every other state share this layout and differ only in icon, texts and the
        // Settings button.
        AppIcon(
            if (state == CameraState.Denied) R.drawable.ic_camera else R.drawable.ic_video_off,
            tint = Palette.silver, size = 40.dp,
        )
        Text(
            text = if (state == CameraState.Denied) "Kamera izni gerekli" else "Kamera kullanılamıyor",
            color = Color.White, style = AppType.title, textAlign = TextAlign.Center,
        )
        Text(
            text = if (state == CameraState.Denied) {
                "Barkod ve QR kod okutabilmek için Ayarlar'dan Pucca GSM uygulamasına kamera izni verin. " +
                    "Görüntü kaydedilmez."
            } else {
                "Bu cihazda kullanılabilir bir kamera bulunamadı."
            },
            color = Palette.silver, style = AppType.callout, textAlign = TextAlign.Center,
        )
        if (state == CameraState.Denied) {
            AppButton(
                "Ayarları Aç", icon = R.drawable.ic_settings, kind = ButtonKind.OnDark,
            ) {
                // The Settings activity is started from a plain context, which is why NEW_TASK is
                // added; runCatching ignores a device that cannot resolve the intent.
                runCatching {
                    context.startActivity(
                        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    )
                }
            }
        }
        // The alternative link appears only when both the title and the action are given; either
        // one alone shows nothing.
        if (alternativeTitle != null && alternativeAction != null) {
            Text(
                alternativeTitle, color = Color.White, style = AppType.bodyStrong,
                modifier = Modifier.tappable { alternativeAction() }.padding(vertical = 10.dp),
            )
        }
    }
}
