/*
 * Gives UI code one place to read colors from. Each composable getter looks up its value in
 * LocalPuccaColors.current, so it returns the color set provided at the call site and can only be
 * read during composition. The plain vals further down are fixed colors and brushes that can be
 * read anywhere, including outside composition.
 */
package com.belnelix.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

object Palette {
    /**
     * No getter caches its value. Each access reads the composition local again, so a different
     * color set provided higher in the tree shows up at once.
     */
    @get:Composable val background: Color     get() = LocalPuccaColors.current.background
    @get:Composable val surface: Color        get() = LocalPuccaColors.current.surface
    /** Inset surface inside a [surface] card. */
    @get:Composable val surfaceAlt: Color     get() = LocalPuccaColors.current.surfaceAlt
    @get:Composable val border: Color         get() = LocalPuccaColors.current.border
    /** Hairline separators; the same colour as [border]. */
    @get:Composable val separator: Color      get() = LocalPuccaColors.current.border
    @get:Composable val textPrimary: Color    get() = LocalPuccaColors.current.textPrimary
    @get:Composable val textSecondary: Color  get() = LocalPuccaColors.current.textSecondary
    @get:Composable val textTertiary: Color   get() = LocalPuccaColors.current.textTertiary

    /** The active accent of the current theme. */
    @get:Composable val accent: Color get() = LocalPuccaColors.current.accent
    @get:Composable val accentSoft: Color get() = LocalPuccaColors.current.accentSoft
    @get:Composable val onAccent: Color get() = LocalPuccaColors.current.onAccent

    /** Semantic status colors of the current theme. */
    @get:Composable val good: Color get() = LocalPuccaColors.current.good
    /**
     * Each status color has a matching Soft variant taken from the same color set, so a pair
     * always comes from one theme.
     */
    @get:Composable val goodSoft: Color get() = LocalPuccaColors.current.goodSoft
    @get:Composable val warn: Color get() = LocalPuccaColors.current.warn
    @get:Composable val warnSoft: Color get() = LocalPuccaColors.current.warnSoft
    @get:Composable val bad: Color get() = LocalPuccaColors.current.bad
    @get:Composable val badSoft: Color get() = LocalPuccaColors.current.badSoft

    /** Whether the current theme is dark. */
    @get:Composable val isDark: Boolean get() = LocalPuccaColors.current.isDark

    // ---- Theme-independent brand constants, readable outside composition ----
    val ink = Color(0xFF0B0C0F)
    val inkRaised = Color(0xFF1B1E25)
    val silver = Color(0xFFC9CED6)
    val silverDim = Color(0xFF8A93A2)

    /**
     * These are constants, so they stay the same whether isDark is true or false.
     */
    val liveGreen = Color(0xFF3CCB8F)
    val liveBlue = Color(0xFF5B8CFF)

    /** Metallic-silver vertical gradient. */
    val silverGradient = Brush.verticalGradient(listOf(Color.White, Color(0xFF9AA1AD)))

    /** Near-black diagonal backdrop gradient. */
    val inkGradient = Brush.linearGradient(
        listOf(Color(0xFF23272F), Color(0xFF0E1014)),
        start = Offset.Zero, end = Offset.Infinite,
    )
}
