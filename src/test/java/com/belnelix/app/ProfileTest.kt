/*
 * The Profile tab: the user card; the theme choice kept across starts (Prefs.theme,
 * read by ThemeManager when the next AppGraph is built); the notifications switch unregistering and
 * registering this installation (DELETE / POST /me/device); the About screen from the remote config;
 * the legal and support links starting a browser (Custom Tabs) intent with the config's addresses.
 */
package com.belnelix.app

import android.Manifest
import android.content.Intent
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import com.belnelix.app.core.AppGraph
import com.belnelix.app.core.AppTheme
import com.belnelix.app.core.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ProfileTest : AyseUiTest() {
    private fun openedUrl(): String {
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        return intent.dataString!!
    }

    @Test
    fun userCardAndThemeKeptAcrossStarts() {
        signIn()
        tab("Profil")
        waitFor("Ayşe Yılmaz")
        assertTrue(shows("@ayse · Satış Danışmanı") && shows("Kadıköy Mağazası"))
        tap("Koyu")
        assertEquals(AppTheme.Dark, graph.theme.theme)

        // A new start: a new AppGraph over the same stored settings and session.
        launchedScenario!!.close()
        AppGraph::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        launch()
        waitFor("Ana Sayfa")
        assertEquals(AppTheme.Dark, graph.theme.theme)
    }

    @Test
    fun notificationsSwitchUnregistersAndRegistersTheDevice() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        signIn()
        val id = Prefs.installationId
        compose.waitUntil(10_000) { id in server.devices }
        tab("Profil")
        val switch = compose.onNode(isToggleable())
        switch.assertIsOn().performClick()
        compose.waitUntil(10_000) { compose.waitForIdle(); id !in server.devices }
        switch.assertIsOff().performClick()
        compose.waitUntil(10_000) { compose.waitForIdle(); id in server.devices }
        switch.assertIsOn()
    }

    @Test
    fun aboutShowsRemoteConfigAndLinksOpenInBrowser() {
        signIn()
        val base = Prefs.serverUrl
        tab("Profil")
        tapRow("Gizlilik Politikası")
        assertEquals("$base/gizlilik", openedUrl())
        tapRow("Destek")
        assertEquals("$base/destek", openedUrl())

        tapRow("Hakkında")
        waitFor("Örnek GSM")
        assertTrue(shows("Örnek İletişim Ticaret Ltd. Şti.") && shows("exampledev"))
        tapRow("exampledev")
        assertEquals("https://developer.example", openedUrl())
        // Back ("Profil" at the top; the tab bar's one comes later).
        compose.onAllNodes(hasClickAction() and hasText("Profil")).onFirst().performClick()
        waitFor("Görünüm")
    }
}
