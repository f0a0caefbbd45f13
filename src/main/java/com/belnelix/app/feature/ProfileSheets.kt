/*
 * Three full-screen account flows built on the shared session from LocalGraph. The password sheet
 * is only a frame: the form and its submit logic live in PasswordForm. The delete sheet keeps the
 * typed password and its loading and error state locally. A destructive tap first asks for
 * confirmation, then a coroutine calls session.deleteAccount, and any failure comes back into the
 * error state. The update screen reads session.availableUpdate, opens the download link outside
 * the app, and can ask the session to reload its remote config.
 */
package com.belnelix.app.feature

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnelix.app.R
import com.belnelix.app.core.AppConfig
import com.belnelix.app.core.userMessage
import com.belnelix.app.ui.AppType
import com.belnelix.app.ui.ButtonKind
import com.belnelix.app.ui.MessageKind
import com.belnelix.app.ui.Metrics
import com.belnelix.app.ui.Palette
import com.belnelix.app.ui.AppButton
import com.belnelix.app.ui.AppTextField
import com.belnelix.app.ui.IconTile
import com.belnelix.app.ui.InlineMessage
import com.belnelix.app.ui.TextAction
import com.belnelix.app.ui.card
import com.belnelix.app.ui.readableWidth
import com.belnelix.app.ui.tappable
import com.belnelix.app.ui.ScreenScaffold
import com.belnelix.app.ui.LocalOverlays
import com.belnelix.app.ui.PuccaWordmark
import com.belnelix.app.ui.openExternal
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Şifre değiştirme, hesap silme ve zorunlu güncelleme ekranları.
 */

// MARK: - Parola değiştir
@Composable
fun ChangePasswordSheet(onClose: () -> Unit) {
    // onClose is used by the "Vazgeç" action and is also passed to PasswordForm, the sheet's only
    // interactive content.
    ScreenScaffold(
        title = "Şifre Değiştir", largeTitle = false,
        actions = { TextAction("Vazgeç", onClick = onClose) },
        spacing = 18.dp,
    ) {
        item { AccountHeader("Mevcut şifrenizi onaylayıp hesabınız için yeni bir şifre belirleyin.") }
        item { PasswordForm("Mevcut şifre", "Şifreyi Güncelle", onClose) }
    }
}

// MARK: - Hesabı sil
@Composable
fun DeleteAccountSheet(onClose: () -> Unit) {
    val graph = LocalGraph.current
    val session = graph.session
    val overlays = LocalOverlays.current
    val haptics = rememberHaptics()
    val scope = rememberCoroutineScope()
    // rememberSaveable lets the typed password survive recreation such as rotation. isLoading and
    // errorMessage use plain remember, so they start over as false and null after recreation.
    var password by rememberSaveable { mutableStateOf("") }
    val isLoading = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }

    // This runs only from the confirmation dialog's callback. The early return while isLoading is
    // true stops a second tap from starting a parallel delete request.
    fun deleteAccount() {
        if (isLoading.value) return
        isLoading.value = true
        // A message from an earlier failed attempt is cleared before the new request, so the
        // InlineMessage item disappears while the request runs.
        errorMessage.value = null
        scope.launch {
            try {
                session.deleteAccount(password)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // On failure the user sees the error text, feels an error haptic, and can retry
                // because the button leaves its loading state.
                errorMessage.value = e.userMessage
                haptics.error()
                isLoading.value = false
            }
        }
    }

    ScreenScaffold(
        title = "Hesabımı Sil", largeTitle = false,
        actions = { TextAction("Vazgeç", onClick = onClose) },
        spacing = 18.dp,
    ) {
        item { AccountHeader("Bu işlem kalıcıdır. Hesabınıza ilişkin tüm veriler kalıcı olarak silinecektir.") }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(
                    "SİLİNECEK VERİLER",
                    color = Palette.textTertiary,
                    style = AppType.footnote,
                    letterSpacing = 0.5.sp,
                )
                // The card has zero padding so each row sets its own 12dp padding and the
                // separators can run to the right edge.
                Column(Modifier.card(padding = 0.dp)) {
                    // Separators are drawn only before rows after the first. Four items give three
                    // hairlines, and none sits above the first row or below the last.
                    deletedItems.forEachIndexed { index, item ->
                        if (index > 0) {
                            Box(
                                Modifier
                                    .padding(start = 34.dp)
                                    .fillMaxWidth()
                                    .height(0.5.dp)
                                    .background(Palette.separator)
                            )
                        }
                        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                            Icon(
                                painterResource(R.drawable.ic_check),
                                contentDescription = null,
                                tint = Palette.good,
                                modifier = Modifier
                                    .padding(end = 10.dp)
                                    .size(16.dp),
                            )
                            Text(item, color = Palette.textSecondary, style = AppType.callout)
                        }
                    }
                }
            }
        }
        item {
            AppTextField(
                "Onaylamak için şifreniz", R.drawable.ic_lock,
                password, { password = it }, secure = true,
            )
        }
        // The error row exists only while errorMessage is non-null. A successful retry start
        // removes it, because deleteAccount sets the value to null.
        errorMessage.value?.let { message -> item { InlineMessage(message) } }
        item {
            // The button stays disabled until some password is typed. Tapping it never deletes
            // anything directly: it only opens the confirmation overlay, whose confirm action
            // calls deleteAccount.
            AppButton(
                "Hesabımı Kalıcı Olarak Sil", icon = R.drawable.ic_trash_2,
                kind = ButtonKind.Destructive, loading = isLoading.value,
                disabled = password.isEmpty(),
            ) {
                overlays.confirm(
                    "Hesabınız kalıcı olarak silinsin mi?", "Bu işlem geri alınamaz.",
                    "Evet, Hesabımı Sil",
                ) { deleteAccount() }
            }
        }
    }
}

/**
 * These texts are shown only as the list of data to be deleted. Nothing here sends them with the
 * delete request.
 */
private val deletedItems = listOf(
    "Adınız, soyadınız ve kullanıcı adınız",
    "Şifreniz ve tüm oturumlarınız",
    "Stok sorgu geçmişiniz",
    "Duyuru okunma bilgileriniz ve bildirim anahtarınız",
)

// MARK: - Zorunlu sürüm güncellemesi
// APK'yı uygulamanın kendisi indirip kurdurmaz: indirme bağlantısı dışarıda açılır;
// indirme bitince kullanıcı dosyayı "İndirilenler"den kurar.
@Composable
fun UpdateRequiredScreen() {
    // The screen reads the session each time it recomposes. Any change to availableUpdate or the
    // remote config shows up here only as far as those session values are observable state.
    val session = LocalGraph.current.session
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // release may be null. Then the version slot in the message renders as empty parentheses,
    // "sürümü ()", and the notes card is skipped.
    val release = session.availableUpdate

    Box(Modifier.fillMaxSize().background(Palette.background), contentAlignment = Alignment.TopCenter) {
        Column(
            Modifier
                .readableWidth(520.dp)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .statusBarsPadding().navigationBarsPadding()
                .padding(horizontal = Metrics.screenPadding, vertical = 24.dp),
            verticalArrangement = Arrangement.spacedBy(22.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The card's padding is zero so the ink gradient fills the whole card. The 30dp
            // vertical padding comes after the background, so it spaces the wordmark inside the
            // gradient.
            Column(
                Modifier.card(padding = 0.dp).background(Palette.inkGradient).padding(vertical = 30.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) { PuccaWordmark(size = 30f) }

            Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                IconTile(R.drawable.ic_circle_arrow_up, tint = Palette.good, background = Palette.goodSoft, size = 52.dp)
                Text("Güncelleme gerekli", color = Palette.textPrimary, style = AppType.largeTitle)
                Text(
                    "Uygulamayı kullanmaya devam etmek için yeni sürümü (${release?.versionName.orEmpty()}) kurun. " +
                        "Verileriniz ve oturumunuz korunur.",
                    color = Palette.textSecondary, style = AppType.callout,
                )
            }

            // Notes that are null, empty or whitespace-only produce no card at all, not an empty
            // "Bu sürümde" box.
            release?.notes?.takeIf { it.isNotBlank() }?.let { notes ->
                Column(Modifier.card(padding = 14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("Bu sürümde", color = Palette.textPrimary, style = AppType.subhead)
                    Text(notes, color = Palette.textSecondary, style = AppType.footnote)
                }
            }

            AppButton("Güncellemeyi İndir", icon = R.drawable.ic_download) {
                // The release's own downloadUrl is preferred. If there is no release or no URL,
                // the session's general download page is opened instead.
                openExternal(context, release?.downloadUrl ?: session.downloadPageUrl)
            }
            InlineMessage(
                "İndirme bitince bildirimden ya da Dosyalar → İndirilenler klasöründen APK dosyasını açıp " +
                    "\"Yükle\"ye dokunun.", kind = MessageKind.Info,
            )
            // The padding on each side of tappable serves different purposes. The top 4dp lies
            // outside the tap area, while the 6dp vertical padding added after it enlarges the
            // touch target around the text. Each tap launches a fresh loadRemoteConfig(true) call
            // in the screen's coroutine scope.
            Text(
                "Yeniden Denetle",
                modifier = Modifier.padding(top = 4.dp).tappable { scope.launch { session.loadRemoteConfig(true) } }
                    .padding(vertical = 6.dp),
                color = Palette.accent,
                textAlign = TextAlign.Center,
                style = AppType.subhead,
            )
            // This shows the version and build number of the running app from AppConfig, not those
            // of the release offered above.
            Text(
                "Sürüm ${AppConfig.appVersion} (${AppConfig.buildNumber})",
                color = Palette.textTertiary, style = AppType.caption,
            )
        }
    }
}
