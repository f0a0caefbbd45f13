/*
 * Base for the tests that begin signed in as ayse: the token is got from the panel through the
 * app's own client and kept in SecureStore under the session key, as SessionStore.login keeps it,
 * so launch() restores the session (GET /me) the way a later start of the app does.
 */
package com.belnelix.app

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import com.belnelix.app.core.AuthResponse
import com.belnelix.app.core.QueryLog
import com.belnelix.app.core.QueryLogPage
import com.belnelix.app.core.SecureStore
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

abstract class AyseSignedInTest : AppTest() {
    fun launchSignedIn(): ActivityScenario<MainActivity> {
        val auth = runBlocking {
            graph.api.post<AuthResponse>("/auth/login", buildJsonObject { put("username", "ayse"); put("password", "mesai123") })
        }
        SecureStore.set("session.token", auth.token)
        return launch().also { waitFor("Ana Sayfa") }
    }

    /** Signed in, on the Stock tab. */
    fun openStockTab(): ActivityScenario<MainActivity> = launchSignedIn().also {
        tap("Stok")
        waitFor("Kamerayla Tara")
    }

    /** Clicks the first clickable node showing [text] (by its click action: the tab bar may lie over it). */
    fun tap(text: String, substring: Boolean = false) =
        compose.onAllNodes(hasClickAction() and hasText(text, substring = substring)).onFirst()
            .performSemanticsAction(SemanticsActions.OnClick)

    /** The panel's query log for ayse, newest first, read with the app's client and session. */
    fun serverLog(): List<QueryLog> = runBlocking { graph.api.get<QueryLogPage>("/logs/queries") }.items
}
