/*
 * Shared test fixture: a fresh stand-in panel server (stubs/) for each test, the app pointed at it
 * through its own server address setting, and the process-wide singletons begun anew. Robolectric
 * makes a new Application for every test, while AppGraph and Prefs would keep the first one.
 */
package com.belnelix.app

import android.app.Application
import android.content.Context
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.belnelix.app.core.AppGraph
import com.belnelix.app.core.Prefs
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.PanelSeed
import stubs.PanelServer

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
abstract class AppTest {
    @get:Rule val compose: ComposeTestRule = createEmptyComposeRule()

    lateinit var server: PanelServer
    val app: Application get() = ApplicationProvider.getApplicationContext()
    val graph: AppGraph get() = AppGraph.current

    /** The panel's data for this test; a test class may change it. */
    open fun seed(): PanelSeed = PanelSeed.load()

    @Before
    fun startPanel() {
        for ((owner, field) in listOf(AppGraph::class.java to "instance", Prefs::class.java to "prefs")) {
            owner.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
        server = PanelServer(seed())
        val url = server.start()
        AppGraph.ensure(app)
        Prefs.serverUrl = url
    }

    @After
    fun stopPanel() = server.stop()

    /** Launches the app as the launcher does and lets the splash (1.6 s) run out. */
    fun launch(): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).also {
            compose.mainClock.advanceTimeBy(2_500)
            compose.waitForIdle()
        }

    /** Waits (up to 10 s of real time, for the panel's answers) until a node shows [text]. */
    fun waitFor(text: String, substring: Boolean = true) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text, substring = substring), useUnmergedTree = true)
            .fetchSemanticsNodes().isNotEmpty()
    }

    /** A text field, by the label it reads out. */
    fun field(label: String) = compose.onNode(hasSetTextAction() and hasContentDescription(label))

    /** On the login screen, as a user does: waits for it, types [user] and [password] and taps Giriş Yap. */
    fun logIn(user: String, password: String) {
        waitFor("Hoş geldiniz")
        field("Kullanıcı adı").performTextInput(user)
        field("Şifre").performTextInput(password)
        compose.onNodeWithText("Giriş Yap").performClick()
    }

    fun shows(text: String) = compose.onAllNodes(hasText(text, substring = true), useUnmergedTree = true)
        .fetchSemanticsNodes().isNotEmpty()
}
