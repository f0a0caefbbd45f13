/*
 * Builds the app's root composable, which hands the AppGraph, an OverlayController and a
 * SystemBarsState to the whole tree through composition locals. It derives one top-level screen
 * from the session phase and user flags, then crossfades to that screen. A splash layer covers the
 * content until its own finished callback has fired and the session has left Launching. Effects
 * tied to lifecycle and phase restore the session, refresh data on resume and clean up on
 * sign-out, while a SideEffect keeps the system bar icon colours in step with theme, splash and
 * per-screen requests.
 */
package com.belnelix.app.feature

import androidx.activity.compose.LocalActivity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.belnelix.app.core.AppGraph
import com.belnelix.app.core.Haptics
import com.belnelix.app.core.SessionStore
import com.belnelix.app.ui.OverlayController
import com.belnelix.app.ui.OverlayHost
import com.belnelix.app.ui.Palette
import com.belnelix.app.ui.PuccaTheme
import com.belnelix.app.ui.SystemBarsState
import com.belnelix.app.ui.LocalOverlays
import com.belnelix.app.ui.LocalSystemBars
import kotlinx.coroutines.launch

/**
 * Static local with no default, so reading LocalGraph.current outside RootScreen's provider
 * throws.
 */
val LocalGraph = staticCompositionLocalOf<AppGraph> { error("AppGraph yok") }

@Composable
fun rememberHaptics(): Haptics {
    val view = LocalView.current
    // Keyed on the view, so a different view gets a fresh Haptics instead of one bound to the old
    // view.
    return remember(view) { Haptics(view) }
}

@Composable
fun RootScreen(graph: AppGraph) {
    val session = graph.session
    // Plain remember rather than rememberSaveable, so these are rebuilt whenever the composition
    // is, unlike splashFinished.
    val overlays = remember { OverlayController() }
    val systemBars = remember { SystemBarsState() }
    val scope = rememberCoroutineScope()

    PuccaTheme(theme = graph.theme.theme) {
        CompositionLocalProvider(
            LocalGraph provides graph,
            LocalOverlays provides overlays,
            LocalSystemBars provides systemBars,
        ) {
            // Açılış ekranı yalnızca soğuk açılışta gösterilir. Config değişiminde/süreç
            // geri yüklemesinde yeniden başlamaz.
            var splashFinished by rememberSaveable { mutableStateOf(false) }
            // Either condition keeps the splash up. For example, when the splash animation is done
            // but the phase is still Launching, it stays visible; after a rotation, splashFinished
            // is still true, so only a Launching phase can show it.
            val showSplash = !splashFinished || session.phase == SessionStore.Phase.Launching

            // Oturumu açılışta sessizce geri yükle.
            LaunchedEffect(Unit) { session.restore() }

            // Ön plana her gelişte: push durumu, uzak yapılandırma ve (oturum açıksa) ana sayfa verisi.
            LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
                graph.push.refreshStatus()
                // The resume callback is not a coroutine, so work is launched in the remembered
                // scope. The phase is read only after loadRemoteConfig returns, so a sign-in that
                // completed meanwhile still loads home data.
                scope.launch {
                    graph.session.loadRemoteConfig()
                    if (graph.session.phase == SessionStore.Phase.SignedIn) graph.home.load()
                }
            }

            // Çıkışta durumu ve yönlendiriciyi temizle.
            LaunchedEffect(session.phase) {
                // Reruns on every phase change but acts only on SignedOut, including when the
                // first phase seen is already SignedOut.
                if (session.phase == SessionStore.Phase.SignedOut) {
                    graph.home.reset()
                    graph.router.reset()
                    overlays.dismissAll()
                }
            }

            // Durum barı ikonlarını yüzeye göre ayarla.
            // Koyu modda ikonlar her zaman açık. Açık modda ikonlar koyu olur ama
            // splash ya da açık ikon isteyen ekranlar bunun tersini ister.
            val dark = Palette.isDark
            val activity = LocalActivity.current
            val view = LocalView.current
            // lightIconRequests works as a counter, so any screen holding a request wins. For
            // example, with a light theme, the splash gone and one request, lightStatusIcons is
            // true and isAppearanceLightStatusBars becomes false.
            val lightStatusIcons = dark || showSplash || systemBars.lightIconRequests > 0
            SideEffect {
                // SideEffect runs after every committed recomposition, so the bars track the
                // latest values; with no activity it does nothing.
                val window = activity?.window ?: return@SideEffect
                WindowCompat.getInsetsController(window, view).apply {
                    isAppearanceLightStatusBars = !lightStatusIcons
                    // Gezinti çubuğu ikonları yalnızca temaya göre ayarlanır.
                    isAppearanceLightNavigationBars = !dark
                }
            }

            val user = session.user
            val phase = session.phase
            val content = when (phase) {
                SessionStore.Phase.Launching -> RootContent.Empty
                SessionStore.Phase.SignedOut -> RootContent.Login
                // The order sets priority: a user with both mustChangePassword and consentRequired
                // sees ForcePassword first, and a required update is shown only after both are
                // cleared.
                SessionStore.Phase.SignedIn -> when {
                    user == null -> RootContent.Empty
                    user.mustChangePassword -> RootContent.ForcePassword
                    user.consentRequired -> RootContent.Consent
                    session.availableUpdate?.required == true -> RootContent.UpdateRequired
                    else -> RootContent.Main
                }
            }

            Box(Modifier.fillMaxSize().background(Palette.background)) {
                // During the 250 ms fade the outgoing screen stays composed alongside the incoming
                // one.
                Crossfade(
                    targetState = content,
                    animationSpec = tween(250),
                    label = "root",
                ) { current ->
                    when (current) {
                        RootContent.Empty -> Unit
                        RootContent.Login -> LoginScreen()
                        RootContent.ForcePassword -> ForcePasswordScreen()
                        RootContent.Consent -> ConsentScreen()
                        RootContent.UpdateRequired -> UpdateRequiredScreen()
                        RootContent.Main -> MainScaffold()
                    }
                }
                // Placed after the Crossfade inside the Box, so overlays draw above any root
                // screen.
                OverlayHost(overlays)

                // Splash içeriğin üzerinde çizilir; altındaki ekranlar açılışta hazır bekler.
                AnimatedVisibility(
                    visible = showSplash,
                    enter = fadeIn(tween(200)),
                    exit = fadeOut(tween(350)),
                ) {
                    // This only marks the animation done; the splash stays visible while the phase
                    // is Launching.
                    SplashScreen(onFinished = { splashFinished = true })
                }
            }
        }
    }
}
