/*
 * Applies the push toggle, asking for permission when the status is undecided and otherwise
 * enabling or disabling push.
 */
package com.belnelix.app.feature

import androidx.compose.runtime.MutableState

import com.belnelix.app.core.PushManager

internal suspend fun syncPushEnabled(enabled: Boolean, push: PushManager, isUpdatingPush: MutableState<Boolean>) {
    if (enabled) when (push.status) {
        PushManager.Status.NotDetermined -> push.requestAuthorization()
        else -> push.enable()
    } else push.disable()
    // Cleared only when the push call returns normally; a throw leaves the flag set.
    isUpdatingPush.value = false
}
