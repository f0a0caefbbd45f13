/*
 * Turns a Boolean flow into the removal of one overlay entry.
 */
package com.belnelix.app.ui

import kotlinx.coroutines.flow.FlowCollector

/** Removes the entry only once the collected flow reports it has fully dismissed. */
internal class OverlayDismissCollector(
    private val controller: OverlayController,
    private val entry: OverlayEntry,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // False is ignored, and a repeated true does no harm because remove acts only while the
        // entry is still listed.
        if (value) controller.remove(entry)
    }
}
