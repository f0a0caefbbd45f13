/*
 * Moves the offset instantly by each drag delta while a gesture is in progress.
 */
package com.belnelix.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

/** Clamps a drag delta so the content never travels above its resting position. */
internal suspend fun snapDrag(
    offset: Animatable<Float, AnimationVector1D>,
    delta: Float,
) {
    // For example, a value of 10 with a delta of -25 gives -15, which is clamped to 0.
    offset.snapTo((offset.value + delta).coerceAtLeast(0f))
}
