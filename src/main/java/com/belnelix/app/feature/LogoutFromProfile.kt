/*
 * Logs out from the profile screen, then clears the logging-out flag; a throwing logout leaves it
 * set.
 */
package com.belnelix.app.feature

import androidx.compose.runtime.MutableState

import com.belnelix.app.core.SessionStore

internal suspend fun logoutFromProfile(session: SessionStore, isLoggingOut: MutableState<Boolean>) {
    session.logout()
    isLoggingOut.value = false
}
