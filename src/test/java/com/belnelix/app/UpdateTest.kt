/*
 * The update gate and card from the remote config's release: a newer required
 * release stops the app at the update-required screen, a newer optional one shows the Home card;
 * either button opens the download in a browser. Also the rule they rest on: how a release is
 * told newer than the installed build (AppRelease.isNewerThanInstalled, compareVersions).
 */
package com.belnelix.app

import android.content.Intent
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.belnelix.app.core.AppConfig
import com.belnelix.app.core.AppRelease
import com.belnelix.app.core.Prefs
import com.belnelix.app.core.compareVersions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestName
import org.robolectric.Shadows.shadowOf
import stubs.PanelSeed

class UpdateTest : AppTest() {
    @get:Rule val testName = TestName()

    /** The seed's release (1.2.0, newer than the build) is made required for the gate test. */
    override fun seed(): PanelSeed = PanelSeed.load().let { s ->
        s.copy(release = s.release.copy(required = testName.methodName.startsWith("required")))
    }

    private fun signIn() {
        launch()
        logIn("ayse", "mesai123")
    }

    /** Taps "Güncellemeyi İndir" and checks that a browser was asked to open the panel's download. */
    private fun downloadOpensBrowser() {
        compose.onNodeWithText("Güncellemeyi İndir").performClick()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent?.action)
        assertTrue(intent.dataString!!.startsWith("${Prefs.serverUrl}/indir"))
    }

    @Test
    fun requiredUpdateStopsAtTheGate() {
        signIn()
        waitFor("Güncelleme gerekli")
        waitFor("yeni sürümü (1.2.0)")
        assertFalse(shows("Ana Sayfa"))
        downloadOpensBrowser()
    }

    @Test
    fun optionalUpdateShowsHomeCard() {
        signIn()
        waitFor("Ana Sayfa")
        waitFor("Yeni sürüm hazır · 1.2.0")
        assertFalse(shows("Güncelleme gerekli"))
        downloadOpensBrowser()
    }

    @Test
    fun newerReleaseIsToldFromInstalledOne() {
        val build = AppConfig.buildNumber
        // A positive build number decides alone.
        assertTrue(AppRelease(versionName = AppConfig.appVersion, versionCode = build + 1).isNewerThanInstalled)
        assertFalse(AppRelease(versionName = "99.0.0", versionCode = build).isNewerThanInstalled)
        // Without one, the version names are compared part by part as numbers.
        assertTrue(AppRelease(versionName = "99.0").isNewerThanInstalled)
        assertFalse(AppRelease(versionName = AppConfig.appVersion, versionCode = 0).isNewerThanInstalled)
        assertTrue(compareVersions("1.10.0", "1.9.9") > 0)
        assertEquals(0, compareVersions("1.2", "1.2.0"))
        assertTrue(compareVersions("1.1.0", "1.2") < 0)
    }
}
