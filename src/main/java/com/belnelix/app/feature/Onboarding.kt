/*
 * Builds two full-screen gates: a data-disclosure screen with an accept button, and a forced
 * password change that reuses a general password form. Both read the session from LocalGraph and
 * launch its suspend calls on a scope tied to the composition. Each submit path follows the same
 * order. A loading flag blocks repeat taps, the earlier error is cleared, and the call is made.
 * CancellationException is rethrown, and any other exception becomes an inline message through
 * userMessage. Both screens also offer a logout link, which calls session.logout without any
 * loading guard.
 */
package com.belnelix.app.feature

import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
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
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.belnelix.app.R
import com.belnelix.app.core.AppConfig
import com.belnelix.app.core.userMessage
import com.belnelix.app.ui.AppButton
import com.belnelix.app.ui.AppIcon
import com.belnelix.app.ui.AppTextField
import com.belnelix.app.ui.AppType
import com.belnelix.app.ui.Chevron
import com.belnelix.app.ui.HairlineDivider
import com.belnelix.app.ui.IconTile
import com.belnelix.app.ui.InlineMessage
import com.belnelix.app.ui.Metrics
import com.belnelix.app.ui.Palette
import com.belnelix.app.ui.SectionCaption
import com.belnelix.app.ui.card
import com.belnelix.app.ui.openWeb
import com.belnelix.app.ui.pressable
import com.belnelix.app.ui.readableWidth
import com.belnelix.app.ui.tappable
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * One row of a PointList: a drawable resource for its icon tile, a title line, and a secondary
 * explanatory line.
 */
private data class Point(
    @DrawableRes val icon: Int,
    val title: String,
    val text: String,
)

/**
 * Shown in this order under the first caption with accent colours; PointList draws a divider
 * between consecutive entries, so adding an entry needs no extra layout.
 */
private val recorded = listOf(
    Point(R.drawable.ic_id_card, "Hesap bilgileriniz", "Adınız, soyadınız, kullanıcı adınız ve bağlı olduğunuz mağaza."),
    Point(R.drawable.ic_clock, "Mesai giriş ve çıkışlarınız", "Mağazadaki QR kodu okuttuğunuz zaman ve mağaza bilgisi."),
    Point(R.drawable.ic_scan_barcode, "Stok sorgularınız", "Sorguladığınız barkod veya arama metni ile sorgu zamanı."),
    Point(R.drawable.ic_bell, "Bildirim anahtarı (isteğe bağlı)", "Yalnızca bildirimlere izin verirseniz, duyuruları iletmek için."),
)

/**
 * Rendered like recorded, but with the good/goodSoft colour pair under the second caption.
 */
private val notRecorded = listOf(
    Point(R.drawable.ic_map_pin_off, "Konumunuz alınmaz", "Uygulama konum bilginize erişmez ve sizi takip etmez."),
    Point(R.drawable.ic_camera, "Kamera görüntüsü kaydedilmez", "Kamera yalnızca barkod ve QR kod okumak için kullanılır."),
)

/** Data disclosure and consent screen. */
@Composable
fun ConsentScreen() {
    /**
     * The session is used for three things: the remote privacy URL, acceptConsent and logout.
     */
    val graph = LocalGraph.current
    val session = graph.session
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    /**
     * Read at composition time and passed to openWeb with the URL, so the value is the one current
     * when the screen last recomposed.
     */
    val dark = Palette.isDark
    /**
     * Both flags use remember rather than rememberSaveable, so a configuration change resets
     * loading and drops any shown error.
     */
    var isLoading by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }

    Box(Modifier.fillMaxSize().background(Palette.background), contentAlignment = Alignment.TopCenter) {
        // Caps the width at 560dp and splits the height: the content column below takes
        // weight(1f), and the action bar gets its natural height at the bottom.
        Column(Modifier.readableWidth(560.dp).fillMaxSize()) {
        // Because of weight(1f), only this part scrolls. Its status-bar and spacing padding sit
        // inside the scroll, so they move with the content.
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .statusBarsPadding()
                .padding(horizontal = Metrics.screenPadding)
                .padding(top = 24.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(22.dp),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                IconTile(icon = R.drawable.ic_hand, size = 52.dp)
                Text("Verileriniz hakkında", style = AppType.largeTitle, color = Palette.textPrimary)
                Text(
                    "Uygulamayı kullanırken aşağıdaki bilgiler kaydedilir ve Nova Mobil yöneticisi tarafından görüntülenebilir.",
                    style = AppType.callout, color = Palette.textSecondary,
                )
            }

            PointList("Kaydedilenler", recorded, Palette.accent, Palette.accentSoft)
            PointList("Kaydedilmeyenler", notRecorded, Palette.good, Palette.goodSoft)

            // Uses the remote privacy URL only when remoteConfig, legal and privacyUrl are all
            // non-null; otherwise it falls back to AppConfig.privacyUrl.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .pressable { openWeb(context, session.remoteConfig?.legal?.privacyUrl ?: AppConfig.privacyUrl, dark) }
                    .card(14.dp),
            ) {
                AppIcon(R.drawable.ic_file_text, tint = Palette.accent, size = 18.dp)
                Spacer(Modifier.width(8.dp))
                Text("Gizlilik Politikası ve Aydınlatma Metni'nin tamamını oku", style = AppType.subhead, color = Palette.accent, modifier = Modifier.weight(1f))
                Spacer(Modifier.width(4.dp))
                Chevron()
            }

            // Set only by a failed acceptConsent and cleared at the start of each new tap, so one
            // message is shown at most.
            errorMessage?.let { InlineMessage(it) }
        }
        // Pinned action bar — never scrolls out of reach on small screens.
        Column(Modifier.fillMaxWidth().background(Palette.background.copy(alpha = 0.97f))) {
            HairlineDivider()
            Column(
                Modifier
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .padding(horizontal = Metrics.screenPadding)
                    .padding(top = 12.dp, bottom = 8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The early return keeps a second tap from starting another acceptConsent while
                // one is running, even if AppButton still delivers the click.
                AppButton(
                    "Okudum, Anladım", icon = R.drawable.ic_check, loading = isLoading,
                    onClick = {
                        if (isLoading) return@AppButton
                        isLoading = true; errorMessage = null
                        scope.launch {
                            try {
                                // CancellationException is rethrown so that leaving the
                                // composition ends the coroutine normally instead of showing an
                                // error; every other exception is turned into text through
                                // userMessage.
                                session.acceptConsent()
                            } catch (error: CancellationException) {
                                throw error
                            } catch (error: Exception) {
                                errorMessage = error.userMessage
                            }
                            // Reached after both success and a handled failure, so the button is
                            // usable again; it is skipped when the coroutine is cancelled.
                            isLoading = false
                        }
                    },
                )
                // Logout runs in the same scope; nothing here reacts to its result.
                Text(
                    "Çıkış Yap",
                    style = AppType.subhead, color = Palette.textSecondary,
                    modifier = Modifier
                        .tappable { scope.launch { session.logout() } }
                        .padding(vertical = 4.dp),
                )
            }
        }
        } // readableWidth column
    }
}

/**
 * Draws a caption and one card holding a row per point; the same tint and background colour pair
 * is applied to every icon tile in the list.
 */
@Composable
private fun PointList(title: String, points: List<Point>, iconTint: Color, iconBg: Color) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        SectionCaption(title)
        Column(Modifier.card(0.dp)) {
            // There is no divider before the first row. The 62dp indent equals 12dp row padding +
            // 38dp tile + 12dp spacer, so each divider starts where the text column does.
            points.forEachIndexed { i, point ->
                if (i > 0) HairlineDivider(inset = 62.dp)
                Row(Modifier.padding(12.dp), verticalAlignment = Alignment.Top) {
                    IconTile(icon = point.icon, tint = iconTint, background = iconBg, size = 38.dp)
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Text(point.title, style = AppType.subhead, color = Palette.textPrimary)
                        Text(point.text, style = AppType.footnote, color = Palette.textSecondary)
                    }
                }
            }
        }
    }
}

/** Shown when the user must replace a temporary password. */
@Composable
fun ForcePasswordScreen() {
    // Unlike ConsentScreen, everything here scrolls, including the logout link. imePadding keeps
    // the fields reachable while the keyboard is open.
    val session = LocalGraph.current.session
    val scope = rememberCoroutineScope()
    Box(Modifier.fillMaxSize().background(Palette.background), contentAlignment = Alignment.TopCenter) {
        // Caps the width at 520dp; the inset and spacing paddings come after verticalScroll, so
        // they belong to the scrolled content.
        Column(
            Modifier
                .readableWidth(520.dp)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .statusBarsPadding()
                .navigationBarsPadding()
                .imePadding()
                .padding(horizontal = Metrics.screenPadding)
                .padding(vertical = 24.dp),
            verticalArrangement = Arrangement.spacedBy(22.dp),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                IconTile(R.drawable.ic_key_round, size = 52.dp)
                Text("Şifrenizi belirleyin", style = AppType.largeTitle, color = Palette.textPrimary)
                Text(
                    "Yöneticinizin verdiği geçici şifreyi, yalnızca sizin bileceğiniz yeni bir şifreyle değiştirin.",
                    style = AppType.callout, color = Palette.textSecondary,
                )
            }

            // An empty onSuccess is passed, so after a successful change this screen itself does
            // nothing further; the form only plays the success haptic and clears loading.
            PasswordForm(currentTitle = "Geçici şifre", submitTitle = "Şifreyi Kaydet") {}

            Text(
                "Çıkış Yap", style = AppType.subhead, color = Palette.textSecondary,
                textAlign = TextAlign.Center, modifier = Modifier
                    .fillMaxWidth()
                    .tappable { scope.launch { session.logout() } }
                    .padding(vertical = 6.dp),
            )
        }
    }
}

/** Current, new and repeated password fields with live validation. */
@Composable
fun PasswordForm(currentTitle: String, submitTitle: String, onSuccess: () -> Unit) {
    val session = LocalGraph.current.session
    val scope = rememberCoroutineScope()
    val haptics = rememberHaptics()
    val focus = LocalFocusManager.current
    // The typed passwords are in rememberSaveable and survive recreation; loading and error state
    // use remember and reset.
    var oldPassword by rememberSaveable { mutableStateOf("") }
    var newPassword by rememberSaveable { mutableStateOf("") }
    var confirm by rememberSaveable { mutableStateOf("") }
    var isLoading by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }

    // Live validation: shown while typing, before any server call.
    val liveError = when {
        newPassword.isEmpty() -> null
        newPassword.length < 6 -> "Yeni şifre en az 6 karakter olmalıdır."
        confirm.isNotEmpty() && newPassword != confirm -> "Yeni şifreler birbiriyle aynı değil."
        else -> null
    }
    // This is stricter than liveError. With a new password "abcdef" and an empty confirm,
    // liveError is null but canSubmit is false, because "abcdef" != "".
    val canSubmit = oldPassword.isNotEmpty() && newPassword.length >= 6 && newPassword == confirm

    // A local function recreated on every recomposition, so it reads the current field values.
    // Both the button and the Done key on the last field call it, which is why the guard lives
    // here.
    fun submit() {
        if (!canSubmit || isLoading) return
        // Clearing focus takes the cursor out of the fields before the request starts.
        isLoading = true; errorMessage = null; focus.clearFocus()
        scope.launch {
            try {
                session.changePassword(oldPassword, newPassword)
                haptics.success()
                // Runs inside the coroutine, after the success haptic and before isLoading is
                // reset.
                onSuccess()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Takes precedence over liveError in the message slot. Editing a field does not
                // clear it, only the next submit does, so it can stay on screen after the input
                // changes.
                errorMessage = error.userMessage
                haptics.error()
            }
            isLoading = false
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Next on the first two fields moves focus down to the next field. Done on the confirm
        // field calls submit, which returns at once while canSubmit is false.
        AppTextField(
            value = oldPassword, onValueChange = { oldPassword = it },
            label = currentTitle, icon = R.drawable.ic_lock, secure = true,
            imeAction = ImeAction.Next, onImeAction = { focus.moveFocus(FocusDirection.Down) },
        )
        AppTextField(
            value = newPassword, onValueChange = { newPassword = it },
            label = "Yeni şifre", icon = R.drawable.ic_key_round, secure = true,
            imeAction = ImeAction.Next, onImeAction = { focus.moveFocus(FocusDirection.Down) },
        )
        AppTextField(
            value = confirm, onValueChange = { confirm = it },
            label = "Yeni şifre (tekrar)", icon = R.drawable.ic_key_round, secure = true,
            imeAction = ImeAction.Done, onImeAction = { submit() },
        )
        (errorMessage ?: liveError)?.let { InlineMessage(it) }
        // Disabled when !canSubmit, but submit repeats the check itself because the Done key
        // reaches it without going through this button.
        AppButton(
            submitTitle, icon = R.drawable.ic_check, loading = isLoading, disabled = !canSubmit,
            modifier = Modifier.padding(top = 6.dp), onClick = ::submit,
        )
    }
}
