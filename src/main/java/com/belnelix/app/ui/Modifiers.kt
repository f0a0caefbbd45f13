/*
 * Modifier helpers shared by the screens: the surface card, three kinds of click with their own
 * press feedback (scale, fade, row highlight), and a width cap for readable columns.
 */
package com.belnelix.app.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Full-width rounded surface card with [padding] inside. */
fun Modifier.card(padding: Dp = 16.dp): Modifier = composed {
    fillMaxWidth()
        .clip(RoundedCornerShape(Metrics.cardRadius))
        .background(Palette.surface)
        .padding(padding)
}

/** Click that shrinks the element slightly while pressed. */
fun Modifier.pressable(onClick: () -> Unit): Modifier = composed {
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    val scale by animateFloatAsState(if (pressed) 0.97f else 1f, label = "press")
    graphicsLayer { scaleX = scale; scaleY = scale }
        .clickable(interaction, indication = null, onClick = onClick)
}

/** Click that dims the element while pressed. */
fun Modifier.tappable(enabled: Boolean = true, onClick: () -> Unit): Modifier = composed {
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    graphicsLayer { alpha = if (pressed) 0.5f else 1f }
        .clickable(interaction, indication = null, enabled = enabled, onClick = onClick)
}

/** Click for a row inside a card: the row is highlighted while pressed. */
fun Modifier.rowClickable(onClick: () -> Unit): Modifier = composed {
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    background(if (pressed) Palette.surfaceAlt else Color.Transparent)
        .clickable(interaction, indication = null, onClick = onClick)
}

/** Caps the width so text columns stay readable on wide screens. */
fun Modifier.readableWidth(max: Dp): Modifier = widthIn(max = max)
