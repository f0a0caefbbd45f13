/*
 * Picks the outcome when a drag on an overlay is released, using both the distance dragged and the
 * fling speed.
 */
package com.belnelix.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

/** Resolves a release: dismiss when dragged/flung far enough, else settle back. */
internal suspend fun releaseDrag(
    density: Density,
    offset: Animatable<Float, AnimationVector1D>,
    dismiss: () -> Unit,
    velocityY: Float,
) {
    // The threshold is converted from dp to pixels so it scales with screen density.
    val dismissDistance = with(density) { 140.dp.toPx() }
    // Either condition is enough: an offset of 50px with a velocity of 2500 still dismisses.
    val shouldDismiss = offset.value > dismissDistance || velocityY > 2200f
    if (shouldDismiss) {
        dismiss()
    } else {
        // Otherwise the overlay returns to its resting position over 200 ms.
        offset.animateTo(0f, tween(200))
    }
}
