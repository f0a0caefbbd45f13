/*
 * The start command (README): starts the stand-in panel server from stubs/ on a loopback port,
 * points the app at it through its own server address setting (Prefs.serverUrl, as the server
 * sheet sets it), launches MainActivity under Robolectric, lets the splash finish, prints the texts
 * on the screen and writes a screenshot of the window to target/start.png.
 */
package com.belnelix.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.belnelix.app.core.Prefs
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.PanelServer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val server = PanelServer()
        Prefs.serverUrl = server.start()
        println("Panel stand-in at ${Prefs.serverUrl}")
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.mainClock.advanceTimeBy(2_500)
            compose.waitForIdle()
            val texts = SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)
            println("On screen:")
            compose.onAllNodes(texts, useUnmergedTree = true).fetchSemanticsNodes()
                .flatMap { it.config[SemanticsProperties.Text] }
                .forEach { println("  ${it.text}") }
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                val file = File("target/start.png")
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("Screenshot: ${file.absolutePath}")
            }
        }
        server.stop()
    }
}
