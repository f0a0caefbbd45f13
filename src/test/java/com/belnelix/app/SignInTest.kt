/*
 * Start and sign in with the session rules they rest on: the splash gives way
 * to the login screen without a token; sign-in stores the token and a restart restores the session
 * through GET /me; wrong details show the server's message without a sign-out; empty fields keep
 * the button off; a 401 later (the server forgot the token) signs out, clears the token and shows
 * the server's notice on the login screen.
 */
package com.belnelix.app

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.belnelix.app.core.AppGraph
import com.belnelix.app.core.Prefs
import com.belnelix.app.core.SecureStore
import com.belnelix.app.core.SessionStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.PanelServer

class SignInTest : AppTest() {
    private val expired = "Oturumunuzun süresi doldu"

    /** The panel restarts as a new instance: every token it gave out is forgotten. */
    private fun restartPanel() {
        server.stop()
        server = PanelServer(seed())
        Prefs.serverUrl = server.start()
    }

    /** Closes the app and starts it again as a new process would: a new AppGraph over the same prefs. */
    private fun relaunch(old: ActivityScenario<MainActivity>): ActivityScenario<MainActivity> {
        old.close()
        AppGraph::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        return launch()
    }

    /** The splash's own text ("GSM" under the letters). */
    private fun splashShows() = compose.onAllNodes(hasText("GSM"), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun splashThenLoginWithoutStoredToken() {
        compose.mainClock.autoAdvance = false
        ActivityScenario.launch(MainActivity::class.java)
        assertTrue(splashShows())
        compose.mainClock.advanceTimeBy(1_500)
        assertTrue(splashShows())
        compose.mainClock.advanceTimeBy(1_000)
        assertFalse(splashShows())
        assertTrue(shows("Hoş geldiniz"))
        assertEquals(SessionStore.Phase.SignedOut, graph.session.phase)
    }

    @Test
    fun signInStoresTokenAndRestartRestoresSession() {
        val first = launch()
        logIn("ayse", "mesai123")
        waitFor("Ana Sayfa")
        val token = SecureStore.get("session.token")
        assertNotNull(token)
        assertEquals(token, graph.api.token)

        // Without the cached profile only GET /me with the stored token can restore the session.
        Prefs.cachedUser = null
        relaunch(first)
        waitFor("Ana Sayfa")
        assertEquals("ayse", graph.session.user?.username)
        assertEquals(token, graph.api.token)
        assertFalse(shows("Hoş geldiniz"))
    }

    @Test
    fun restartWithForgottenTokenSignsOutWithNotice() {
        val first = launch()
        logIn("ayse", "mesai123")
        waitFor("Ana Sayfa")
        restartPanel()
        relaunch(first)
        waitFor(expired)
        waitFor("Hoş geldiniz")
        assertNull(SecureStore.get("session.token"))
        assertNull(Prefs.cachedUser)
    }

    @Test
    fun emptyFieldsKeepButtonOffAndWrongDetailsShowServerMessage() {
        launch()
        waitFor("Hoş geldiniz")
        val button = compose.onNodeWithText("Giriş Yap")
        button.assertIsNotEnabled()
        field("Kullanıcı adı").performTextInput("ayse")
        button.assertIsNotEnabled()
        field("Kullanıcı adı").performTextReplacement("   ")
        field("Şifre").performTextInput("yanlis")
        button.assertIsNotEnabled()
        field("Kullanıcı adı").performTextReplacement("ayse")
        button.assertIsEnabled().performClick()

        val message = "Kullanıcı adı veya şifre hatalı."
        waitFor(message)
        // Shown once, as the login error: invalid_credentials is not a sign-out notice.
        assertEquals(1, compose.onAllNodes(hasText(message), useUnmergedTree = true).fetchSemanticsNodes().size)
        assertNull(graph.session.notice)
        assertEquals(SessionStore.Phase.SignedOut, graph.session.phase)
        assertTrue(shows("Hoş geldiniz"))
    }

    @Test
    fun unauthorizedLaterSignsOutWithNotice() {
        launch()
        logIn("ayse", "mesai123")
        waitFor("Ana Sayfa")
        restartPanel()
        // The shift tab loads its status, which the new panel answers with 401.
        compose.onNode(hasText("Mesai") and hasClickAction()).performClick()
        waitFor(expired)
        waitFor("Hoş geldiniz")
        assertEquals(SessionStore.Phase.SignedOut, graph.session.phase)
        assertNull(SecureStore.get("session.token"))
        assertNull(graph.api.token)
        assertNull(Prefs.cachedUser)
    }
}
