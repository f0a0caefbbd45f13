/*
 * The account actions of the Profile tab: the change password sheet (POST
 * /me/password, the server's message on a wrong current password, the new token kept); the delete
 * account sheet (DELETE /me after the confirmation, the server's message on a wrong password, then
 * signed out and unable to sign in again); sign out (POST /auth/logout) back to the login screen,
 * with the token and this installation's device forgotten by the panel.
 */
package com.belnelix.app

import android.Manifest
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.belnelix.app.core.ApiClient
import com.belnelix.app.core.AuthResponse
import com.belnelix.app.core.Prefs
import com.belnelix.app.core.SecureStore
import com.belnelix.app.core.UserResponse
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AccountTest : AyseUiTest() {
    private fun panelLogin(password: String) = runCatching {
        runBlocking { ApiClient().post<AuthResponse>("/auth/login", buildJsonObject { put("username", "ayse"); put("password", password) }) }
    }

    @Test
    fun changePasswordSheet() {
        signIn()
        tab("Profil")
        tap("Şifre Değiştir")
        field("Mevcut şifre").performTextInput("yanlis12")
        field("Yeni şifre").performTextInput("yeni1234")
        field("Yeni şifre (tekrar)").performTextInput("yeni1234")
        tap("Şifreyi Güncelle")
        waitFor("Mevcut şifre hatalı.")
        field("Mevcut şifre").performTextReplacement("mesai123")
        tap("Şifreyi Güncelle")
        compose.waitUntil(10_000) { !shows("Şifreyi Güncelle") }

        assertTrue(panelLogin("yeni1234").isSuccess && panelLogin("mesai123").isFailure)
        // The panel dropped the old token; the app goes on with the new one.
        assertEquals("ayse", runBlocking { graph.api.get<UserResponse>("/me") }.user.username)
    }

    @Test
    fun deleteAccountAfterConfirmation() {
        signIn()
        tab("Profil")
        tap("Hesabımı Sil")
        field("Onaylamak için şifreniz").performTextInput("yanlis12")
        tap("Hesabımı Kalıcı Olarak Sil")
        tap("Evet, Hesabımı Sil")
        waitFor("Şifre hatalı.")
        assertTrue(panelLogin("mesai123").isSuccess)

        field("Onaylamak için şifreniz").performTextReplacement("mesai123")
        tap("Hesabımı Kalıcı Olarak Sil")
        waitFor("Hesabınız kalıcı olarak silinsin mi?")
        tap("Evet, Hesabımı Sil")
        waitFor("Hoş geldiniz")
        field("Kullanıcı adı").performTextInput("ayse")
        field("Şifre").performTextInput("mesai123")
        tap("Giriş Yap")
        waitFor("Kullanıcı adı veya şifre hatalı.")
    }

    @Test
    fun signOutBackToLogin() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        signIn()
        val token = graph.api.token
        compose.waitUntil(10_000) { Prefs.installationId in server.devices }
        tab("Profil")
        scrollTo("logout")
        tapRow("Çıkış Yap")
        waitFor("Hoş geldiniz")
        assertNull(SecureStore.get("session.token"))
        assertFalse(Prefs.installationId in server.devices)
        // The panel forgot the old token (asked directly: the app's client answers a 401 on the main thread).
        val me = URL("${Prefs.serverUrl}/api/v1/me").openConnection() as HttpURLConnection
        me.setRequestProperty("Authorization", "Bearer $token")
        assertEquals(401, me.responseCode)
    }
}
