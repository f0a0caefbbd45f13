/*
 * Builds the sign-in screen and the server-address sheet on top of the shared graph and its
 * session. On the sign-in screen, the entered username and password go through submit(), which
 * launches session.login in a coroutine. Failures come back as an inline message, and the footer
 * links prefer addresses from the remote config over the built-in ones. The sheet keeps an
 * editable address and normalizes it on save. It then writes the address to Prefs, drops the
 * cached config before launching serverSettingsLoadRemoteConfig, and reports connection tests back through
 * callbacks that set its own state.
 */
package com.belnelix.app.feature

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.belnelix.app.R
import com.belnelix.app.core.AppConfig
import com.belnelix.app.core.Prefs
import com.belnelix.app.core.userMessage
import com.belnelix.app.ui.AppButton
import com.belnelix.app.ui.AppTextField
import com.belnelix.app.ui.AppType
import com.belnelix.app.ui.ButtonKind
import com.belnelix.app.ui.CloseAction
import com.belnelix.app.ui.IconTile
import com.belnelix.app.ui.InlineMessage
import com.belnelix.app.ui.LocalOverlays
import com.belnelix.app.ui.MessageKind
import com.belnelix.app.ui.Metrics
import com.belnelix.app.ui.Palette
import com.belnelix.app.ui.PuccaWordmark
import com.belnelix.app.ui.ScreenScaffold
import com.belnelix.app.ui.TextAction
import com.belnelix.app.ui.card
import com.belnelix.app.ui.openWeb
import com.belnelix.app.ui.readableWidth
import com.belnelix.app.ui.tappable

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

/** Giriş ekranı: marka başlığı, kullanıcı adı ve şifre alanları, giriş düğmesi. */
@Composable
fun LoginScreen() {
    val graph = LocalGraph.current
    val session = graph.session
    val overlays = LocalOverlays.current
    val context = LocalContext.current
    val focus = LocalFocusManager.current
    val haptics = rememberHaptics()
    val scope = rememberCoroutineScope()

    val dark = Palette.isDark
    // The credentials use rememberSaveable, so they survive configuration changes; the loading
    // flag and error below use plain remember and reset to false and null when the state is
    // recreated.
    var username by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var isLoading by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    val passwordFocus = remember { FocusRequester() }

    // The username must contain a non-space character, but any non-empty password counts, so a
    // username of "  " disables the button while a password of " " does not.
    val canSubmit = username.isNotBlank() && password.isNotEmpty()

    // Both the button and the keyboard's Go action call submit, so this guard is the single place
    // that blocks empty input and a second login while one is still running.
    fun submit() {
        if (!canSubmit || isLoading) return
        isLoading = true
        // Clearing the old error first means a retry never shows the previous attempt's message
        // while the new one is in flight.
        errorMessage = null
        focus.clearFocus()
        scope.launch {
            try {
                // Runs in the composition's scope. If it throws, the remaining success steps are
                // skipped and control jumps to the matching catch.
                session.login(username, password)
                haptics.success()
                // Only the password is wiped after a successful login; the username stays in its
                // field.
                password = ""
            } catch (e: CancellationException) {
                // Cancellation is rethrown rather than shown as a login error, so leaving the
                // screen ends the coroutine without an error message.
                throw e
            } catch (e: Exception) {
                errorMessage = e.userMessage
                haptics.error()
            }
            // Reached after both success and a handled error, which lets the button be pressed
            // again.
            isLoading = false
        }
    }

    Box(
        Modifier.fillMaxSize().background(Palette.background),
        Alignment.TopCenter
    ) {
        // verticalScroll comes before the inset and padding modifiers, so those paddings sit
        // inside the scrolled content. imePadding lets the fields scroll above the keyboard.
        Column(
            Modifier.readableWidth(520.dp).fillMaxSize().verticalScroll(rememberScrollState())
                .statusBarsPadding().navigationBarsPadding().imePadding()
                .padding(horizontal = Metrics.screenPadding).padding(top = 12.dp, bottom = 28.dp),
            Arrangement.spacedBy(24.dp)
        ) {
            // Koyu marka başlığı.
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(28.dp))
                    .background(Palette.inkGradient)
                    .border(1.dp, Color.White.copy(0.08f), RoundedCornerShape(28.dp))
                    .pointerInput(Unit) {
                        // With pointerInput keyed on Unit, the handler is installed once.
                        // awaitEachGesture then runs serverSettingsLongPress again for every new
                        // gesture on the header.
                        awaitEachGesture {
                            serverSettingsLongPress(haptics, overlays)
                        }
                    }
                    .padding(vertical = 36.dp),
                Arrangement.spacedBy(10.dp),
                Alignment.CenterHorizontally
            ) {
                PuccaWordmark(size = 36f)
                Text(
                    "Personel Uygulaması",
                    style = AppType.footnote,
                    color = Palette.silverDim
                )
            }

            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("Hoş geldiniz", style = AppType.largeTitle, color = Palette.textPrimary)
                Text(
                    "Devam etmek için kullanıcı adınız ve şifrenizle giriş yapın.",
                    style = AppType.callout,
                    color = Palette.textSecondary
                )
            }

            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // A session notice, if any, is shown as info above the login error, and both can
                // appear together.
                session.notice?.let { InlineMessage(it, kind = MessageKind.Info) }
                errorMessage?.let { InlineMessage(it) }

                AppTextField(
                    "Kullanıcı adı", R.drawable.ic_user, username, { username = it },
                    imeAction = ImeAction.Next,
                    onImeAction = { passwordFocus.requestFocus() }
                )
                AppTextField(
                    "Şifre", R.drawable.ic_lock, password, { password = it },
                    secure = true, imeAction = ImeAction.Go, focus = passwordFocus,
                    onImeAction = { submit() }
                )
                AppButton(
                    "Giriş Yap", Modifier.padding(top = 6.dp),
                    icon = R.drawable.ic_arrow_right, loading = isLoading,
                    disabled = !canSubmit, onClick = { submit() }
                )
            }

            // "Hesabınız yok mu?" yardım kartı.
            Row(Modifier.card(), verticalAlignment = Alignment.Top) {
                IconTile(R.drawable.ic_circle_help, size = 38.dp)
                Spacer(Modifier.width(12.dp))
                Column(
                    verticalArrangement = Arrangement.spacedBy(3.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text("Hesabınız yok mu?", style = AppType.subhead, color = Palette.textPrimary)
                    Text(
                        "Bu uygulama Acme Mobil personeli içindir. Hesaplar mağaza yöneticisi " +
                            "tarafından oluşturulur; şifrenizi unuttuysanız yöneticinize başvurun.",
                        style = AppType.footnote, color = Palette.textSecondary
                    )
                }
            }

            Column(
                Modifier.fillMaxWidth().padding(top = 4.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // legal is null until a remote config is present; in that case each link below
                // uses its AppConfig fallback.
                val legal = session.remoteConfig?.legal
                Row(
                    horizontalArrangement = Arrangement.spacedBy(18.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    FooterLink("Gizlilik") {
                        open(context, dark, legal?.privacyUrl, AppConfig.privacyUrl)
                    }
                    FooterLink("Koşullar") {
                        open(context, dark, legal?.termsUrl, AppConfig.termsUrl)
                    }
                    FooterLink("Destek") {
                        open(context, dark, legal?.supportUrl, AppConfig.supportUrl)
                    }
                }
                Text(
                    "Sürüm ${AppConfig.appVersion}",
                    style = AppType.caption,
                    color = Palette.textTertiary
                )
            }
        }
    }
}

/**
 * Only a null url falls back. A remote value that is present, even an empty string, is passed to
 * openWeb unchanged.
 */
private fun open(context: Context, dark: Boolean, url: String?, fallback: String) =
    openWeb(context, url ?: fallback, dark)

@Composable
private fun FooterLink(title: String, onClick: () -> Unit) {
    // tappable is applied before the padding, so the vertical padding is part of the touch area.
    Text(
        title, modifier = Modifier.tappable(onClick = onClick).padding(vertical = 6.dp),
        style = AppType.subhead, color = Palette.textSecondary
    )
}

/** Sunucu adresini düzenleme ve bağlantıyı test etme ekranı. */
@Composable
fun ServerSettingsSheet(onClose: () -> Unit) {
    val graph = LocalGraph.current
    val scope = rememberCoroutineScope()
    // Starts from the stored address, or an empty field when none is saved.
    var address by rememberSaveable { mutableStateOf(Prefs.serverUrl ?: "") }
    var testing by remember { mutableStateOf(false) }
    var testResult by remember { mutableStateOf<Pair<Boolean, String>?>(null) }

    ScreenScaffold(
        title = "Sunucu Adresi",
        largeTitle = false,
        leading = { TextAction("Vazgeç", onClick = onClose) },
        actions = {
            CloseAction("Kaydet") {
                val value = normalized(address)
                Prefs.serverUrl = value.ifEmpty { null }
                // The cached config is cleared before the refresh starts, so nothing from the
                // previous server is reused while the new config loads.
                Prefs.cachedConfig = null
                scope.launch { serverSettingsLoadRemoteConfig(graph) }
                onClose()
            }
        },
        spacing = 14.dp
    ) {
        item {
            Text(
                "Panelinizin adresini girin.",
                style = AppType.callout,
                color = Palette.textSecondary
            )
        }
        item {
            AppTextField(
                "https://panel.ornek.com", R.drawable.ic_server, address,
                {
                    address = it
                    // Any edit discards the last test result, so a message never describes a
                    // different address than the one shown.
                    testResult = null
                },
                keyboard = KeyboardType.Uri
            )
        }
        item {
            AppButton(
                "Bağlantıyı Test Et", icon = R.drawable.ic_refresh_cw,
                kind = ButtonKind.Secondary, loading = testing
            ) {
                // The spinner turns on and the old result is cleared before the coroutine starts.
                // testConnection then reports its result and the end of testing through the two
                // callbacks.
                testing = true
                testResult = null
                scope.launch {
                    // The raw field text is passed here, not the normalized form used by Save.
                    testConnection(graph, address, { testResult = it }, { testing = it })
                }
            }
        }
        // The result item exists only after a test has produced a (success, message) pair; success
        // picks the green style, otherwise the error style.
        testResult?.let { (success, message) ->
            item {
                InlineMessage(
                    message,
                    kind = if (success) MessageKind.Success else MessageKind.Error
                )
            }
        }
        item {
            InlineMessage(
                "Bu adres panelinizin /admin API etki alanıdır. Boş bırakırsanız uygulama " +
                    "GitHub Release üzerinden güncellenir.",
                kind = MessageKind.Info
            )
        }
        item {
            InlineMessage(
                "Bildirim anahtarı panelin Ayarlar sayfasındaki 'Mobil push anahtarı' otomatik " +
                    "olarak gelir.",
                kind = MessageKind.Info
            )
        }
    }
}

internal fun normalized(address: String): String {
    // trimEnd removes every trailing slash, so "x.com///" becomes "x.com".
    var value = address.trim().trimEnd('/')
    if (value.isNotEmpty() && !value.startsWith("http://") && !value.startsWith("https://")) {
        value = "https://$value"
    }
    return value
}
