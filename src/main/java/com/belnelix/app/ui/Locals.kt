/*
 * Composition locals shared by the screens (the overlay controller, the system bar state and the
 * bottom tab bar's height), the system bar inset helpers, and LightStatusBarIcons, which asks for
 * light status bar icons for as long as its caller stays composed.
 */
package com.belnelix.app.ui

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.statusBars
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** The app's one overlay controller; RootScreen provides it. */
val LocalOverlays = staticCompositionLocalOf<OverlayController> { error("OverlayController yok") }

val LocalSystemBars = staticCompositionLocalOf<SystemBarsState> { error("SystemBarsState yok") }

/** Height of the bottom tab bar including the navigation bar; 0 outside the main tabs. */
val LocalBottomBarHeight = compositionLocalOf { 0.dp }

/** Height of the system navigation bar at the bottom edge. */
@Composable
fun navigationBarBottom(): Dp = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()

/** Height of the status bar at the top edge. */
@Composable
fun statusBarTop(): Dp = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()

/** Holds one light status bar icon request while composed (for dark screens such as the camera). */
@Composable
fun LightStatusBarIcons() {
    val bars = LocalSystemBars.current
    DisposableEffect(bars) {
        bars.lightIconRequests += 1
        LightStatusBarIconsDisposable(bars)
    }
}
