/*
 * Holds one complete color palette as an immutable value, where accent, good, warn and bad each
 * pair with a soft variant.
 */
package com.belnelix.app.ui

import androidx.compose.ui.graphics.Color

/**
 * As a data class, palettes with equal colors compare equal, and copy() derives variants.
 */
data class PuccaColors(
    val background: Color,
    val surface: Color,
    val surfaceAlt: Color,
    val border: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val textTertiary: Color,
    val accent: Color,
    val accentSoft: Color,
    val onAccent: Color,
    val good: Color,
    val goodSoft: Color,
    val warn: Color,
    val warnSoft: Color,
    val bad: Color,
    val badSoft: Color,
    // true when this is a dark palette
    val isDark: Boolean,
)
