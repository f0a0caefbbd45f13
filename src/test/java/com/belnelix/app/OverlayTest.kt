/*
 * The overlays, driven as the app drives them (OverlayController through
 * OverlayHost): the change password sheet opens with its content and closes with its own action;
 * the delete account sheet's confirmation opens as an action sheet over it and its cancel closes
 * only the action sheet, with nothing deleted; the system back closes the sheet; the shift QR
 * scanner opens full screen and closes with its close button.
 */
package com.belnelix.app

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class OverlayTest : AyseUiTest() {
    private fun waitGone(text: String) = compose.waitUntil(5_000) { !shows(text) }

    @Test
    fun sheetActionSheetAndFullScreenOpenShowAndClose() {
        signIn()
        tab("Profil")
        tap("Şifre Değiştir")
        waitFor("Mevcut şifrenizi onaylayıp hesabınız için yeni bir şifre belirleyin.")
        tap("Vazgeç")
        waitGone("Mevcut şifrenizi onaylayıp")

        tap("Hesabımı Sil")
        waitFor("SİLİNECEK VERİLER")
        field("Onaylamak için şifreniz").performTextInput("mesai123")
        tap("Hesabımı Kalıcı Olarak Sil")
        waitFor("Hesabınız kalıcı olarak silinsin mi?")
        assertTrue(shows("Bu işlem geri alınamaz.") && shows("Evet, Hesabımı Sil"))
        tap("Vazgeç")
        waitGone("Hesabınız kalıcı olarak silinsin mi?")
        assertTrue(shows("SİLİNECEK VERİLER"))
        launchedScenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitGone("SİLİNECEK VERİLER")
        assertTrue(graph.session.user != null && shows("Ayşe Yılmaz"))

        tab("Mesai")
        tap("Giriş İçin QR Okut")
        waitFor("Mesai QR Kodu")
        compose.onNode(hasClickAction() and hasContentDescription("Kapat")).performClick()
        waitGone("Mesai QR Kodu")
        assertFalse(shows("Mağazadaki mesai QR kodunu"))
    }
}
