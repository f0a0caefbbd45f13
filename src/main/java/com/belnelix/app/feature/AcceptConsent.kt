/*
 * Accepts consent through the session and shows any failure as a user message before clearing the
 * loading flag.
 */
package com.belnelix.app.feature

import androidx.compose.runtime.MutableState

import com.belnelix.app.core.SessionStore
import com.belnelix.app.core.userMessage

import java.util.concurrent.CancellationException

internal suspend fun runAcceptConsent(session: SessionStore, errorMessage: MutableState<String?>, isLoading: MutableState<Boolean>) {
    try {
        session.acceptConsent()
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine stops, and this path leaves isLoading as it
        // was.
        throw e
    } catch (error: Exception) {
        // Other failures are turned into text, so execution still reaches the line that resets
        // isLoading.
        errorMessage.value = error.userMessage
    }
    isLoading.value = false
}
