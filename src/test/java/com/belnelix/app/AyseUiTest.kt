/*
 * Base for the tab tests (ShiftTest, HistoryTest, ProfileTest, OverlayTest): ayse signs in through
 * the login screen as a user does, then the tests move between tabs with the tab bar.
 */
package com.belnelix.app

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput

abstract class AyseUiTest : AppTest() {
    fun field(label: String) = compose.onNode(hasSetTextAction() and hasContentDescription(label))

    /** Starts the app and signs in on the login screen. */
    var launchedScenario: androidx.test.core.app.ActivityScenario<MainActivity>? = null

    fun signIn(user: String = "ayse", password: String = "mesai123") {
        launchedScenario = launch()
        waitFor("Hoş geldiniz")
        field("Kullanıcı adı").performTextInput(user)
        field("Şifre").performTextInput(password)
        compose.onNodeWithText("Giriş Yap").performClick()
        waitFor("Ana Sayfa")
    }

    /**
     * [waitFor], and if [text] is not there in time, [again] and wait once more. Under the test
     * clock a screen's own coroutine (a LaunchedEffect's page load) resumes wherever its reply
     * lands, and now and then its state writes reach no recomposition; coming back to the spot
     * (as a user scrolling back does) composes the list anew. On a phone it resumes on the main
     * dispatcher.
     */
    fun waitFor(text: String, again: () -> Unit) {
        if (runCatching { waitFor(text) }.isSuccess) return
        again()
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
