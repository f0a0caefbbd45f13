/*
 * One presented overlay together with its visibility transition.
 */
package com.belnelix.app.ui

import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.runtime.Composable

class OverlayEntry(
    val id: Long,
    val style: OverlayStyle,
    val onDismissed: (() -> Unit)?,
    val content: @Composable (dismiss: () -> Unit) -> Unit,
) {
    /**
     * The state starts at false with a target of true, so the entry animates in as soon as it is
     * shown.
     */
    internal val state = MutableTransitionState(false).apply { targetState = true }
}
