/*
 * Defines the app's light and dark colour palettes, its bundled font families and its fixed-size
 * text helpers, and wraps screens in a theme built from them. PuccaTheme turns the AppTheme
 * setting into a dark flag and picks the matching palette. It copies part of that palette into a
 * Material 3 colour scheme and also provides the whole palette through LocalPuccaColors, so
 * Material and custom components draw from the same colours. fixedSp converts dp to sp using the
 * current density, so text sized with appFixed or brandStyle ignores the user's font scale, while
 * monoStyle uses plain sp and does scale.
 */
package com.belnelix.app.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.belnelix.app.R
import com.belnelix.app.core.AppTheme

// Colours are passed in PuccaColors' declaration order, followed by the dark flag.
val LightColors = PuccaColors(
    Color(0xFFF4F5F7),
    Color(0xFFFFFFFF),
    Color(0xFFEEF0F4),
    Color(0xFFE4E7EC),
    Color(0xFF0E1116),
    Color(0xFF5B6472),
    Color(0xFF8A93A2),
    Color(0xFF2F6BFF),
    Color(0xFFEBF1FF),
    Color(0xFFFFFFFF),
    Color(0xFF0F7A52),
    Color(0xFFE6F5EE),
    Color(0xFFA15C00),
    Color(0xFFFFF3DC),
    Color(0xFFC2332C),
    Color(0xFFFDECEA),
    false,
)

/**
 * Matches LightColors slot for slot in the same order, with true as the final dark flag.
 */
val DarkColors = PuccaColors(
    Color(0xFF0B0C0F),
    Color(0xFF15171C),
    Color(0xFF1D2027),
    Color(0xFF272B33),
    Color(0xFFF2F4F7),
    Color(0xFFA3ABB8),
    Color(0xFF6F7785),
    Color(0xFF5B8CFF),
    Color(0xFF1A2440),
    Color(0xFF0B0C0F),
    Color(0xFF3CCB8F),
    Color(0xFF10291F),
    Color(0xFFF2B340),
    Color(0xFF2E2410),
    Color(0xFFFF7369),
    Color(0xFF331715),
    true,
)

/**
 * Composables outside PuccaTheme read LightColors as the default. Because the local is static,
 * providing a new palette recomposes the whole subtree instead of only the readers.
 */
val LocalPuccaColors = staticCompositionLocalOf { LightColors }

// Bundled fonts (see res/font): Manrope for UI text, Michroma for brand display.
val Manrope = FontFamily(
    Font(R.font.manrope_regular, FontWeight.Normal),
    Font(R.font.manrope_medium, FontWeight.Medium),
    Font(R.font.manrope_semibold, FontWeight.SemiBold),
    Font(R.font.manrope_bold, FontWeight.Bold),
    Font(R.font.manrope_extrabold, FontWeight.ExtraBold),
)
/**
 * Only a Normal-weight face is bundled here, which matches brandStyle always asking for
 * FontWeight.Normal.
 */
val Michroma = FontFamily(Font(R.font.michroma_regular, FontWeight.Normal))

/** sp equivalent of [size] dp, so the text keeps a fixed size regardless of the font scale. */
@Composable
fun fixedSp(size: Float): TextUnit = with(LocalDensity.current) { size.dp.toSp() }

/**
 * DPI-independent app text: sized in dp so it renders at a fixed size,
 * using Manrope at the given weight.
 */
@Composable
fun appFixed(size: Float, weight: FontWeight = FontWeight.Bold) =
    TextStyle(fontSize = fixedSp(size), fontWeight = weight, fontFamily = Manrope)

/** Michroma brand/display style at a fixed size. */
@Composable
fun brandStyle(size: Float) =
    TextStyle(fontSize = fixedSp(size), fontWeight = FontWeight.Normal, fontFamily = Michroma)

/** Monospace style in sp. */
fun monoStyle(size: Int, weight: FontWeight = FontWeight.Normal) =
    TextStyle(fontSize = size.sp, fontWeight = weight, fontFamily = FontFamily.Monospace)

@Composable
fun PuccaTheme(theme: AppTheme, content: @Composable () -> Unit) {
    // System follows the device setting, and the theme recomposes when that setting changes. Light
    // and Dark ignore the device setting.
    val dark = when (theme) {
        AppTheme.System -> isSystemInDarkTheme()
        AppTheme.Light -> false
        AppTheme.Dark -> true
    }
    val colors = if (dark) DarkColors else LightColors
    // Both branches map the same roles. The builder still matters because darkColorScheme and
    // lightColorScheme fill every role not listed here with their own dark or light defaults.
    val material = if (dark) darkColorScheme(
        primary = colors.accent,
        onPrimary = colors.onAccent,
        background = colors.background,
        surface = colors.surface,
        onSurface = colors.textPrimary,
        surfaceVariant = colors.surfaceAlt,
        onSurfaceVariant = colors.textSecondary,
        error = colors.bad,
        outline = colors.border,
    ) else lightColorScheme(
        primary = colors.accent,
        onPrimary = colors.onAccent,
        background = colors.background,
        surface = colors.surface,
        onSurface = colors.textPrimary,
        surfaceVariant = colors.surfaceAlt,
        onSurfaceVariant = colors.textSecondary,
        error = colors.bad,
        outline = colors.border,
    )
    // The palette is provided outermost so that everything nested below, including the text-style
    // provider, can read it.
    CompositionLocalProvider(LocalPuccaColors provides colors) {
        // The text-style provider sits inside MaterialTheme because MaterialTheme sets its own
        // LocalTextStyle, which would otherwise replace AppType.body.
        MaterialTheme(colorScheme = material) {
            // Apply the design type system as the ambient text style (body rules).
            CompositionLocalProvider(
                LocalTextStyle provides AppType.body.copy(color = colors.textPrimary),
            ) {
                // Content sees the palette, the Material scheme and body text in textPrimary.
                content()
            }
        }
    }
}
