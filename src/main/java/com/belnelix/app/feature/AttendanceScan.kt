/*
 * Runs a QR camera scanner for store attendance, posts a matching code to the attendance endpoint,
 * and shows either a full-screen success card or an inline error sheet. AttendanceScanScreen owns
 * three remembered states (isSubmitting, result, errorMessage) and hands them to handle, which
 * writes them as a request moves from validation to submission to outcome. The screen reads the
 * same states back to pick what to draw. Retry clears the error and resumes the scanner. A result
 * removes the camera view and raises SuccessOverlay, whose circles and icon grow from one
 * spring-animated value.
 */
package com.belnelix.app.feature

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.belnelix.app.R
import com.belnelix.app.core.ApiException
import com.belnelix.app.core.AppGraph
import com.belnelix.app.core.Fmt
import com.belnelix.app.core.Haptics
import com.belnelix.app.core.PushManager
import com.belnelix.app.core.ScanResult
import com.belnelix.app.core.userMessage
import com.belnelix.app.ui.ActivityIndicator
import com.belnelix.app.ui.AppButton
import com.belnelix.app.ui.AppIcon
import com.belnelix.app.ui.AppType
import com.belnelix.app.ui.ButtonKind
import com.belnelix.app.ui.CircleIconButton
import com.belnelix.app.ui.InlineMessage
import com.belnelix.app.ui.LightStatusBarIcons
import com.belnelix.app.ui.Palette
import com.belnelix.app.ui.StatusPill
import com.belnelix.app.ui.appFixed
import com.belnelix.app.ui.navigationBarBottom
import com.belnelix.app.ui.statusBarTop

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Store attendance scanner. Employees scan the store's QR code to check in or out;
 * a successful scan shows a full-screen success card, errors are shown inline.
 */
@Composable
fun AttendanceScanScreen(
    onClose: () -> Unit,
    onCompleted: (ScanResult) -> Unit,
) {
    LightStatusBarIcons()

    // The API client and push manager come from the graph in the composition locals, so handle
    // never builds its own.
    val graph = LocalGraph.current
    val push = graph.push
    val haptics = rememberHaptics()
    // This scope is tied to the composition, so a submission still in flight is cancelled when the
    // screen leaves; that cancellation is why handle rethrows CancellationException.
    val scope = rememberCoroutineScope()

    // Remembered so the same controller, with its camera state and torch flag, survives
    // recomposition.
    val scanner = remember { ScannerController() }
    RecheckCameraPermission(scanner)

    // These three states are shared with handle, which is the only code that sets isSubmitting and
    // result.
    val isSubmitting = remember { mutableStateOf(false) }
    val result = remember { mutableStateOf<ScanResult?>(null) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    // True whenever the user should not be prompted to scan. For example, when an error is
    // showing, errorMessage is non-null, so isBusy is true and the frame overlay stops its
    // scanning animation.
    val isBusy = isSubmitting.value || result.value != null || errorMessage.value != null

    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        // Denied and Unavailable replace the camera with an explanation; every other state, Idle
        // and Running included, shows the live scanner.
        when (scanner.state) {
            CameraState.Denied, CameraState.Unavailable ->
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CameraUnavailableView(scanner.state)
                }
            else -> {
                // Once a result exists, the camera view leaves composition, so no further code can
                // reach handle behind the success overlay.
                if (result.value == null) {
                    CameraScannerView(
                        controller = scanner,
                        mode = ScanMode.Qr,
                        onCode = { code ->
                            handle(
                                code = code,
                                graph = graph,
                                scanner = scanner,
                                push = push,
                                haptics = haptics,
                                scope = scope,
                                isSubmitting = isSubmitting,
                                result = result,
                                errorMessage = errorMessage,
                                onCompleted = onCompleted,
                            )
                        },
                    )
                }
                // Still drawn under a result or an error, but with scanning off whenever isBusy is
                // true.
                ScanFrameOverlay(aspectRatio = 1f, isActive = !isBusy)
            }
        }

        // Close + torch controls.
        ScannerTopBar("Mesai QR Kodu", scanner, onClose)

        // Bottom area: submitting indicator, scan hint and error sheet.
        Box(
            modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                .padding(bottom = navigationBarBottom()),
            contentAlignment = Alignment.BottomCenter,
        ) {
            // The saving pill takes priority over the hint. The hint then appears only with no
            // result, no error, and the camera Idle or Running.
            if (isSubmitting.value) {
                Row(
                    modifier =
                        Modifier.padding(bottom = 28.dp)
                            .clip(CircleShape)
                            .background(Color.Black.copy(alpha = 0.6f))
                            .padding(horizontal = 20.dp, vertical = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    ActivityIndicator(size = 20.dp, color = Color.White)
                    Spacer(Modifier.width(12.dp))
                    Text("Kaydediliyor…", style = AppType.body, color = Color.White)
                }
            } else if (result.value == null &&
                (scanner.state == CameraState.Running || scanner.state == CameraState.Idle) &&
                errorMessage.value == null
            ) {
                ScannerHint(
                    "Mağazadaki mesai QR kodunu çerçeveye hizalayın",
                    Modifier.padding(horizontal = 20.dp).padding(bottom = 28.dp),
                )
            }

            // The lambda offset is the sheet's full height, so it slides in from below the screen
            // edge over 320 ms and leaves over 240 ms.
            AnimatedVisibility(
                visible = errorMessage.value != null,
                enter = slideInVertically(tween(320)) { it } + fadeIn(),
                exit = slideOutVertically(tween(240)) { it } + fadeOut(),
            ) {
                Column(
                    modifier =
                        Modifier.widthIn(max = 560.dp).fillMaxWidth().padding(horizontal = 12.dp)
                            .padding(bottom = 10.dp)
                            .clip(RoundedCornerShape(26.dp))
                            .background(Palette.background)
                            .padding(18.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    // During the exit animation errorMessage is already null, and orEmpty keeps
                    // the fading sheet from failing on that null.
                    InlineMessage(errorMessage.value.orEmpty())
                    // Clearing the error hides the sheet and makes isBusy false again, and resume
                    // lets the scanner deliver codes.
                    AppButton(
                        "Tekrar Dene",
                        icon = R.drawable.ic_qr_code,
                        onClick = {
                            errorMessage.value = null
                            scanner.resume()
                        },
                    )
                }
            }
        }

        // Success overlay.
        AnimatedVisibility(
            visible = result.value != null,
            enter = fadeIn(tween(250)),
            exit = fadeOut(tween(200)),
        ) {
            // While the overlay fades out, result is already null, so the let draws nothing during
            // the fade.
            result.value?.let { SuccessOverlay(it, onClose) }
        }
    }
}

/**
 * Checks the code's prefix on the calling thread, then submits it in a coroutine on scope. Every
 * outcome ends with isSubmitting false and exactly one of result or errorMessage set, apart from a
 * cancellation.
 */
private fun handle(
    code: String,
    graph: AppGraph,
    scanner: ScannerController,
    push: PushManager,
    haptics: Haptics,
    scope: CoroutineScope,
    isSubmitting: MutableState<Boolean>,
    result: MutableState<ScanResult?>,
    errorMessage: MutableState<String?>,
    onCompleted: (ScanResult) -> Unit,
) {
    // Only store attendance codes are accepted.
    if (!code.startsWith("PUCCA-MESAI:")) {
        // A code with a foreign prefix is rejected before any network call, with a warning haptic
        // and the error sheet.
        haptics.warning()
        errorMessage.value =
            "Bu QR kod bir mesai kodu değil. Lütfen mağazadaki Pucca GSM mesai kodunu okutun."
        return
    }

    // Set before the launch so the saving pill shows at once, and any earlier error sheet is
    // hidden.
    isSubmitting.value = true
    errorMessage.value = null
    scope.launch {
        try {
            val api = graph.api
            // The whole scanned string, prefix included, is sent as the code field.
            val body = buildJsonObject { put("code", code) }
            val responseBody =
                api.send(
                    method = "POST",
                    path = "/attendance/scan",
                    query = emptyMap(),
                    body = body,
                )
            // Both decoding failures become ApiException.InvalidResponse, so the outer handler
            // shows that exception's userMessage rather than a raw parsing error.
            val response =
                try {
                    api.json.decodeFromString(ScanResult.serializer(), responseBody)
                } catch (err: SerializationException) {
                    throw ApiException.InvalidResponse()
                } catch (err: IllegalArgumentException) {
                    throw ApiException.InvalidResponse()
                }
            // Order matters: result is set before the scanner pauses, so the success overlay and
            // the removal of the camera view come from the same state change. onCompleted runs
            // only after the screen has switched.
            isSubmitting.value = false
            result.value = response
            haptics.success()
            scanner.pause()
            onCompleted(response)
            // Authorization is requested only while its status is still undecided. The local
            // notification is posted after that either way, with the same title and message the
            // overlay shows.
            if (push.status == PushManager.Status.NotDetermined) {
                push.requestAuthorization()
            }
            push.notifyLocally(response.title, response.message)
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            isSubmitting.value = false
            errorMessage.value = e.userMessage
            haptics.error()
        }
    }
}

// ----------------------------------------------------------------------------
// Success overlay
// ----------------------------------------------------------------------------

@Composable
private fun SuccessOverlay(result: ScanResult, onDone: () -> Unit) {
    // Green for a check-in and blue for a check-out; the same flag picks the arrow icon and
    // whether the shift duration is shown.
    val tone = if (result.isCheckIn) Palette.liveGreen else Palette.liveBlue
    val shown = remember { mutableStateOf(false) }
    // shown starts false and flips after the first composition, so pop animates from 0 to 1
    // instead of starting at its end value.
    LaunchedEffect(Unit) { shown.value = true }
    // A damping ratio below 1 lets pop overshoot past 1 before settling, which gives the circles a
    // brief bounce.
    val pop by
        animateFloatAsState(
            targetValue = if (shown.value) 1f else 0f,
            label = "pop",
            animationSpec = spring(dampingRatio = 0.62f, stiffness = 400f),
        )

    // The empty click handler with no indication takes every tap on the overlay, so touches cannot
    // reach the camera controls drawn beneath it.
    Box(
        modifier =
            Modifier.fillMaxSize().background(Palette.ink.copy(alpha = 0.94f))
                .clickable(indication = null, interactionSource = remember { MutableInteractionSource() }) {},
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier.widthIn(max = 440.dp).padding(horizontal = 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            Box(contentAlignment = Alignment.Center) {
                Box(
                    Modifier.size(132.dp)
                        .graphicsLayer {
                            // The outer halo scales from 0.6 at pop 0 to 1.0 at pop 1; at pop 0.5
                            // it is 0.8.
                            scaleX = 0.6f + 0.4f * pop
                            scaleY = scaleX
                        }
                        .clip(CircleShape)
                        .background(tone.copy(alpha = 0.18f))
                )
                Box(
                    Modifier.size(92.dp)
                        .graphicsLayer {
                            // The inner disc starts smaller, at 0.4, and covers more ground to
                            // reach 1.0, so it appears to grow out of the halo.
                            scaleX = 0.4f + 0.6f * pop
                            scaleY = scaleX
                        }
                        .clip(CircleShape)
                        .background(tone)
                )
                AppIcon(
                    if (result.isCheckIn) R.drawable.ic_arrow_right_to_line
                    else R.drawable.ic_arrow_left_to_line,
                    tint = Palette.ink,
                    size = 40.dp,
                    modifier =
                        Modifier.graphicsLayer {
                            // The icon scales from 0.2 to 1.0, and alpha is clamped because the
                            // spring overshoot would push pop above 1. For example, pop 1.08 gives
                            // a scale of 1.064 and an alpha of 1.
                            scaleX = 0.2f + 0.8f * pop
                            scaleY = scaleX
                            alpha = pop.coerceIn(0f, 1f)
                        },
                )
            }
            Text(
                result.title,
                color = Color.White,
                textAlign = TextAlign.Center,
                style = appFixed(30f, FontWeight.ExtraBold),
            )
            Text(result.message, color = Palette.silver, textAlign = TextAlign.Center, style = AppType.body)
            // Only a check-out shows how long the shift lasted, formatted by Fmt.duration from the
            // shift's durationMinutes.
            if (!result.isCheckIn) {
                StatusPill(
                    "Mesai süresi: " + Fmt.duration(result.shift.durationMinutes),
                    icon = R.drawable.ic_timer,
                    tint = Color.White,
                    background = Color.White.copy(alpha = 0.14f),
                )
            }
            // Tamam calls onDone, which the screen wires to the same onClose as the top close
            // button.
            AppButton("Tamam", kind = ButtonKind.OnDark, modifier = Modifier.padding(top = 10.dp), onClick = onDone)
        }
    }
}

/** The hint pill under a scanner's frame; the Stock tab's barcode scanner uses it too. */
@Composable
internal fun ScannerHint(text: String, modifier: Modifier = Modifier) {
    Text(
        text,
        modifier = modifier
            .clip(CircleShape)
            .background(Color.Black.copy(alpha = 0.5f))
            .padding(horizontal = 18.dp, vertical = 10.dp),
        color = Color.White,
        textAlign = TextAlign.Center,
        style = AppType.callout,
    )
}

/** Close + torch controls over a scanner's camera; the Stock tab's barcode scanner uses them too. */
@Composable
internal fun ScannerTopBar(title: String, scanner: ScannerController, onClose: () -> Unit) {
    val topInset = statusBarTop()
    Row(
        modifier =
            Modifier.fillMaxWidth()
                .padding(start = 16.dp, end = 16.dp, top = topInset + 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CircleIconButton(R.drawable.ic_x, "Kapat", onClick = onClose)
        Text(
            title,
            modifier = Modifier.weight(1f),
            color = Color.White,
            style = AppType.headline,
            textAlign = TextAlign.Center,
        )
        // The torch button flips its icon and label from isTorchOn and appears only when the
        // device reports a torch.
        if (scanner.hasTorch) {
            CircleIconButton(
                if (scanner.isTorchOn) R.drawable.ic_flashlight
                else R.drawable.ic_flashlight_off,
                if (scanner.isTorchOn) "Feneri kapat" else "Feneri aç",
                onClick = { scanner.toggleTorch() },
            )
        } else {
            // Fills the torch button's slot so the weighted title keeps its place when there
            // is no torch.
            Spacer(Modifier.size(44.dp))
        }
    }
}
