/*
 * Logs the session out from the forced-password screen and returns what logout returns.
 */
package com.belnelix.app.feature

import com.belnelix.app.core.SessionStore

internal suspend fun logoutOnForcePasswordScreen(session: SessionStore) = session.logout()
