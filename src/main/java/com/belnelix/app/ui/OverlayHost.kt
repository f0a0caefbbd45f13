/*
 * Draws the OverlayController's entries above the root screen, oldest first. A sheet rises from
 * the bottom to just under the status bar, a full screen covers everything and an action sheet
 * sits at the bottom edge; sheets and action sheets dim what lies behind them, close on a tap on
 * the dimmed area and can be dragged down to close. Each entry animates through its own
 * transition state; once its exit has played, OverlayDismissCollector removes it from the
 * controller, which then runs its onDismissed. The system back closes the top entry unless its
 * content handles back itself. ActionSheetContent is the confirmation that OverlayController.confirm
 * presents.
 */
package com.belnelix.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.rememberTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/** Shows every entry of [controller]; place it last in the root Box so it draws on top. */
@Composable
fun OverlayHost(controller: OverlayController) {
    Box(Modifier.fillMaxSize()) {
        controller.entries.forEach { entry ->
            key(entry.id) { OverlayLayer(controller, entry) }
        }
    }
}

@Composable
private fun OverlayLayer(controller: OverlayController, entry: OverlayEntry) {
    val dismiss = remember(entry) { { controller.dismiss(entry) } }
    // Fully gone: the target is hidden and the exit has finished (or never started).
    LaunchedEffect(entry) {
        snapshotFlow { !entry.state.targetState && !entry.state.currentState && entry.state.isIdle }
            .collect(OverlayDismissCollector(controller, entry))
    }
    // Registered before the content, so a BackHandler inside the content takes precedence.
    BackHandler(enabled = entry.state.targetState, onBack = dismiss)

    val transition = rememberTransition(entry.state, label = "overlay")
    val fullScreen = entry.style == OverlayStyle.FullScreen
    val density = LocalDensity.current
    val scope = rememberCoroutineScope()
    val offset = remember { Animatable(0f) }
    val drag = Modifier
        .offset { IntOffset(0, offset.value.roundToInt()) }
        .draggable(
            state = rememberDraggableState { delta -> scope.launch { snapDrag(offset, delta) } },
            orientation = Orientation.Vertical,
            onDragStopped = { velocity -> releaseDrag(density, offset, dismiss, velocity) },
        )

    Box(Modifier.fillMaxSize()) {
        if (!fullScreen) {
            transition.AnimatedVisibility(visible = { it }, enter = fadeIn(tween(250)), exit = fadeOut(tween(250))) {
                Box(
                    Modifier
                        .fillMaxSize()
                        .background(Color.Black.copy(alpha = 0.4f))
                        .pointerInput(entry) { detectTapGestures { dismiss() } },
                )
            }
        }
        transition.AnimatedVisibility(
            visible = { it },
            modifier = Modifier.align(Alignment.BottomCenter),
            enter = slideInVertically(tween(320)) { it },
            exit = slideOutVertically(tween(250)) { it },
        ) {
            // The empty pointerInput keeps touches from reaching the screen underneath.
            when (entry.style) {
                OverlayStyle.FullScreen -> Box(
                    Modifier.fillMaxSize().background(Palette.background).pointerInput(Unit) {},
                ) { entry.content(dismiss) }
                OverlayStyle.Sheet -> Box(
                    Modifier
                        .fillMaxSize()
                        .padding(top = statusBarTop() + 10.dp)
                        .then(drag)
                        .clip(RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp))
                        .background(Palette.background)
                        .consumeWindowInsets(WindowInsets.statusBars)
                        .pointerInput(Unit) {},
                ) {
                    entry.content(dismiss)
                    // Grabber
                    Box(
                        Modifier
                            .align(Alignment.TopCenter)
                            .padding(top = 6.dp)
                            .size(width = 36.dp, height = 5.dp)
                            .clip(CircleShape)
                            .background(Palette.border),
                    )
                }
                OverlayStyle.ActionSheet -> Box(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 10.dp)
                        .padding(bottom = navigationBarBottom() + 10.dp)
                        .then(drag)
                        .pointerInput(Unit) {},
                ) { entry.content(dismiss) }
            }
        }
    }
}

/** A confirmation: title and message over the confirm action, with a separate cancel action. */
@Composable
fun ActionSheetContent(
    title: String,
    message: String?,
    confirmTitle: String,
    isDestructive: Boolean,
    cancelTitle: String,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    val shape = RoundedCornerShape(14.dp)
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Column(Modifier.fillMaxWidth().clip(shape).background(Palette.surface)) {
            Column(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(title, color = Palette.textSecondary, style = AppType.subhead, textAlign = TextAlign.Center)
                if (message != null) {
                    Text(message, color = Palette.textTertiary, style = AppType.footnote, textAlign = TextAlign.Center)
                }
            }
            HairlineDivider()
            SheetAction(confirmTitle, if (isDestructive) Palette.bad else Palette.accent, AppType.body, onConfirm)
        }
        Box(Modifier.fillMaxWidth().clip(shape).background(Palette.surface)) {
            SheetAction(cancelTitle, Palette.accent, AppType.bodyStrong, onDismiss)
        }
    }
}

@Composable
private fun SheetAction(title: String, color: Color, style: TextStyle, onClick: () -> Unit) {
    Text(
        title,
        Modifier.fillMaxWidth().rowClickable(onClick).padding(vertical = 16.dp),
        color = color,
        style = style,
        textAlign = TextAlign.Center,
    )
}
