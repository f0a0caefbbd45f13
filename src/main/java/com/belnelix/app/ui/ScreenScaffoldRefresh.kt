/*
 * Wraps a suspending refresh callback with an observable refreshing flag.
 */
package com.belnelix.app.ui

import androidx.compose.runtime.MutableState

/** Runs a refresh, holding the indicator while awaiting it. */
internal suspend fun refreshScreen(
    onRefresh: suspend () -> Unit,
    refreshing: MutableState<Boolean>,
) {
    refreshing.value = true
    try {
        onRefresh()
    } finally {
        // This runs even when onRefresh throws or is cancelled, so the indicator never stays on.
        refreshing.value = false
    }
}
