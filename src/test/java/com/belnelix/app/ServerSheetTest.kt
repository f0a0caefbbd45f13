/*
 * The server address sheet: holding the login screen's dark header for 1.5 s opens
 * it, a short press or one that slides off does not; the connection test (GET /health) reports success for the panel's
 * address and failure for an address nothing answers on; saving stores the normalized address in
 * Prefs.serverUrl and reloads the remote config (GET /app/config) from it.
 */
package com.belnelix.app

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import com.belnelix.app.core.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.PanelServer

class ServerSheetTest : AppTest() {
    private val title = "Sunucu Adresi"

    /** Presses the dark header and holds it for [millis] of the app's clock. */
    private fun holdHeader(millis: Long) {
        val header = compose.onNodeWithText("Personel Uygulaması")
        header.performTouchInput { down(center) }
        compose.mainClock.advanceTimeBy(millis)
        header.performTouchInput { up() }
        compose.waitForIdle()
    }

    private fun openSheet() {
        launch()
        waitFor("Hoş geldiniz")
        holdHeader(1_600)
        waitFor(title)
    }

    private fun address() = field("https://panel.ornek.com")

    @Test
    fun shortOrCancelledPressDoesNotOpenTheSheet() {
        launch()
        waitFor("Hoş geldiniz")
        holdHeader(300)
        compose.mainClock.advanceTimeBy(2_000)
        assertFalse(shows(title))

        // A press that slides down off the header is cancelled, not held.
        val header = compose.onNodeWithText("Personel Uygulaması")
        header.performTouchInput { down(center); moveBy(Offset(0f, height * 8f)) }
        compose.mainClock.advanceTimeBy(2_000)
        header.performTouchInput { up() }
        compose.waitForIdle()
        assertFalse(shows(title))
    }

    @Test
    fun testConnectionReportsSuccessAndFailure() {
        openSheet()
        val url = Prefs.serverUrl!!
        compose.onNodeWithText("Bağlantıyı Test Et").performClick()
        waitFor("Sunucuya bağlanıldı: $url")

        // An address where no panel answers any more.
        val gone = PanelServer(seed()).run { start().also { stop() } }
        address().performTextReplacement(gone)
        compose.onNodeWithText("Bağlantıyı Test Et").performClick()
        waitFor("Sunucuya ulaşılamadı: $gone")
        assertFalse(shows("Sunucuya bağlanıldı"))
    }

    @Test
    fun saveStoresAddressAndReloadsConfig() {
        openSheet()
        val other = PanelServer(seed())
        try {
            val url = other.start()
            address().performTextReplacement("  $url/ ")
            compose.onNodeWithText("Kaydet").performClick()
            assertEquals(url, Prefs.serverUrl)
            // The panel puts its own address into the legal links, so the config came from the new one.
            compose.waitUntil(10_000) { graph.session.remoteConfig?.legal?.privacyUrl == "$url/gizlilik" }
            assertTrue(Prefs.cachedConfig!!.contains("$url/gizlilik"))
            waitFor("Hoş geldiniz")
            assertFalse(shows(title))
        } finally {
            other.stop()
        }
    }
}
