/*
 * Logs the session out from the consent screen and returns what logout returns.
 */
package com.belnelix.app.feature

import com.belnelix.app.core.SessionStore

internal suspend fun logoutOnConsentScreen(session: SessionStore) = session.logout()
