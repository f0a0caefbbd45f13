/*
 * The gates after sign-in: a user who must change the password sees the
 * forced change screen, a wrong temporary password shows the server's message, the change
 * (POST /me/password) takes the new token and leads into the app; a user who must consent sees
 * the disclosure screen and POST /me/consent leads into the app. Signing out from either screen
 * returns to the login screen and clears the stored token.
 */
package com.belnelix.app

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.belnelix.app.core.SecureStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

class OnboardingTest : AppTest() {
    private fun token() = SecureStore.get("session.token")

    private fun signIn(user: String, password: String) {
        launch()
        logIn(user, password)
    }

    private fun signOutToLogin() {
        assertNotNull(token())
        compose.onNodeWithText("Çıkış Yap").performClick()
        waitFor("Hoş geldiniz")
        assertNull(token())
        assertNull(graph.session.user)
    }

    @Test
    fun forcedPasswordChangeLeadsIntoTheApp() {
        signIn("mehmet", "ilkgiris1")
        waitFor("Şifrenizi belirleyin")
        assertFalse(shows("Ana Sayfa"))
        field("Geçici şifre").performTextInput("yanlis1")
        field("Yeni şifre").performTextInput("yenisifre9")
        field("Yeni şifre (tekrar)").performTextInput("yenisifre9")
        compose.onNodeWithText("Şifreyi Kaydet").performClick()
        waitFor("Mevcut şifre hatalı.")
        assertEquals(true, graph.session.user?.mustChangePassword)

        val before = token()
        field("Geçici şifre").performTextReplacement("ilkgiris1")
        compose.onNodeWithText("Şifreyi Kaydet").performClick()
        waitFor("Ana Sayfa")
        // The panel ends the old token on a change; the new one is kept.
        assertNotEquals(before, token())
        assertEquals(token(), graph.api.token)
        assertEquals(false, graph.session.user?.mustChangePassword)
    }

    @Test
    fun signOutFromForcedPasswordScreen() {
        signIn("mehmet", "ilkgiris1")
        waitFor("Şifrenizi belirleyin")
        signOutToLogin()
    }

    @Test
    fun consentLeadsIntoTheApp() {
        signIn("zeynep", "onay2024")
        waitFor("Verileriniz hakkında")
        assertFalse(shows("Ana Sayfa"))
        compose.onNodeWithText("Okudum, Anladım").performClick()
        waitFor("Ana Sayfa")
        assertEquals(false, graph.session.user?.consentRequired)
    }

    @Test
    fun signOutFromConsentScreen() {
        signIn("zeynep", "onay2024")
        waitFor("Verileriniz hakkında")
        signOutToLogin()
    }
}
