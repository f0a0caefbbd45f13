/*
 * Asks for push permission, then marks the prompt dismissed in both Compose state and Prefs.
 */
package com.belnelix.app.feature

import androidx.compose.runtime.MutableState

import com.belnelix.app.core.Prefs
import com.belnelix.app.core.PushManager

internal suspend fun authorizePush(push: PushManager, pushPromptDismissed: MutableState<Boolean>) {
    push.requestAuthorization()
    // Runs only if requestAuthorization returns normally; a throw leaves both flags unchanged.
    pushPromptDismissed.value = true
    Prefs.pushPromptDismissed = true
}
