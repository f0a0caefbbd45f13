/*
 * Base for the tab tests: ayse signs in through the login screen as a user does, then the tests
 * move between tabs with the tab bar.
 */
package com.belnelix.app

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario

abstract class AyseUiTest : AppTest() {
    var launchedScenario: ActivityScenario<MainActivity>? = null

    /** Starts the app and signs in on the login screen. */
    fun signIn(user: String = "ayse", password: String = "mesai123") {
        launchedScenario = launch()
        logIn(user, password)
        waitFor("Ana Sayfa")
    }

    /**
     * [waitFor], doing [again] and waiting anew (at most twice) while [text] is not there. Under the
     * test clock a LaunchedEffect in a lazy list's row starts inside the list's measure pass, and
     * now and then the list then misses the state its page load writes; coming back to the list
     * composes it anew. On a phone the effect is dispatched after the frame.
     */
    fun waitFor(text: String, again: () -> Unit) {
        repeat(2) {
            if (runCatching { waitFor(text) }.isSuccess) return
            again()
        }
        waitFor(text)
    }

    /** Opens a tab from the tab bar by its icon's label. */
    fun tab(title: String) {
        compose.onAllNodes(hasContentDescription(title), useUnmergedTree = true).onFirst().performClick()
        compose.waitForIdle()
    }

    /** Taps the last clickable node showing [text] (the top-most layer's, when overlays are open). */
    fun tap(text: String, substring: Boolean = false) {
        compose.onAllNodes(hasClickAction() and hasText(text, substring = substring)).onLast().performClick()
        compose.waitForIdle()
    }

    /** Like [tap] for a row in a list that may lie under the tab bar: scrolled to, then its click action. */
    fun tapRow(text: String) {
        compose.onAllNodes(hasClickAction() and hasText(text, substring = true)).onLast()
            .performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
    }

    /** Scrolls the top-most list to the lazy item with [key]. */
    fun scrollTo(key: Any) = compose.onAllNodes(hasScrollToKeyAction()).onLast().performScrollToKey(key)
}
