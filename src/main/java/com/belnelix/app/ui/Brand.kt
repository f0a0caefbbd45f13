/*
 * Brand visuals and link-opening helpers shared across the UI. PuccaWordmark scales its spacing
 * and type from a single size value. ActivityIndicator redraws eight spokes on a Canvas, using an
 * infinitely repeating float animation to pick which spoke is brightest. openWeb tries a themed
 * Custom Tab and passes the raw URL to openExternal on any exception. openExternal chooses an
 * intent by URL scheme and swallows its own failures, so neither helper passes an Exception back
 * to the caller.
 */
package com.belnelix.app.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.cos
import kotlin.math.sin

/** Silver "PUCCA" wordmark, optional "GSM" — the brand lockup. Without a tint the wordmark is
 * drawn with the silver gradient. */
@Composable
fun PuccaWordmark(modifier: Modifier = Modifier, size: Float = 34f, showsSubtitle: Boolean = false, tint: Color? = null) {
    // Gaps scale with size; the default of 34 gives 34 × 0.22 = 7.48 dp between the wordmark and
    // the subtitle.
    Column(
        modifier = modifier.semantics { contentDescription = "Pucca GSM" },
        verticalArrangement = Arrangement.spacedBy((size * 0.22f).dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Letter spacing is also proportional to size, so the lockup keeps its shape at any scale.
        val base = brandStyle(size).copy(letterSpacing = fixedSp(size * 0.08f))
        // A solid tint replaces the gradient brush entirely; without a tint the text colour comes
        // from the brush.
        Text(
            "PUCCA",
            softWrap = false,
            maxLines = 1,
            style = if (tint != null) base.copy(color = tint) else base.copy(brush = Palette.silverGradient),
        )
        if (showsSubtitle) {
            Text(
                "GSM",
                color = Palette.silverDim,
                style = appFixed(size * 0.30f, FontWeight.SemiBold).copy(letterSpacing = fixedSp(size * 0.32f)),
                modifier = Modifier.padding(start = (size * 0.32f).dp),
            )
        }
    }
}

/** 8-spoke spinner used for busy states. */
@Composable
fun ActivityIndicator(modifier: Modifier = Modifier, size: Dp = 20.dp, color: Color = Palette.textTertiary) {
    val transition = rememberInfiniteTransition(label = "spinner")
    // The value sweeps linearly from 0 to 8 every 800 ms, so each spoke leads for about 100 ms.
    val step by transition.animateFloat(
        initialValue = 0f,
        targetValue = 8f,
        animationSpec = infiniteRepeatable(tween(800, easing = LinearEasing)),
        label = "step",
    )
    Canvas(modifier = modifier.size(size)) {
        val spokes = 8
        val current = step.toInt() % spokes
        val radius = this.size.minDimension / 2f
        val inner = radius * 0.46f
        val outer = radius * 0.92f
        val width = this.size.minDimension * 0.11f
        for (i in 0 until spokes) {
            // Subtracting 90° puts spoke 0 at the top, and spokes advance clockwise in 45° steps.
            val angle = Math.toRadians(i * 360.0 / spokes - 90.0)
            // Gives how many steps ago spoke i was the leader. With current = 2, spoke 2 has age 0
            // and spoke 3 has age 7; the +spokes term keeps the value non-negative.
            val age = (current - i + spokes) % spokes
            // Alpha drops by 0.09375 per step of age: age 0 gives 1.0 and age 7 gives 0.34375, so
            // a fading tail trails the leading spoke.
            val alpha = 1f - (age.toFloat() * (0.75f / spokes))
            val cosA = cos(angle).toFloat()
            val sinA = sin(angle).toFloat()
            drawLine(
                color = color.copy(alpha = color.alpha * alpha),
                start = center + Offset(cosA * inner, sinA * inner),
                end = center + Offset(cosA * outer, sinA * outer),
                strokeWidth = width,
                cap = StrokeCap.Round,
            )
        }
    }
}

/** In-app browser via Chrome Custom Tabs; falls back to [openExternal] when no tab can be launched. */
fun openWeb(context: Context, url: String, dark: Boolean) {
    // Uri.parse does not validate; this only guards against an unexpected throw.
    val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return
    try {
        // The dark flag picks between the two themes' backgrounds.
        val background = if (dark) DarkColors.background else LightColors.background
        val params = CustomTabColorSchemeParams.Builder()
            .setToolbarColor(background.toArgb())
            .build()
        CustomTabsIntent.Builder()
            .setShowTitle(true)
            .setDefaultColorSchemeParams(params)
            .setColorScheme(if (dark) CustomTabsIntent.COLOR_SCHEME_DARK else CustomTabsIntent.COLOR_SCHEME_LIGHT)
            .build()
            .launchUrl(context, uri)
    } catch (_: ActivityNotFoundException) {
        // Handles the case where no browser can host the tab. Every other exception also falls
        // back to openExternal with the original string.
        openExternal(context, url)
    } catch (_: Exception) {
        openExternal(context, url)
    }
}

/** Dialler for tel:, mail client for mailto:, any other handler otherwise. */
fun openExternal(context: Context, url: String) {
    try {
        val intent = when {
            // ACTION_DIAL only pre-fills the dialler and does not place the call. SENDTO with a
            // mailto: URI is limited to apps that handle mail.
            url.startsWith("tel:") -> Intent(Intent.ACTION_DIAL, Uri.parse(url))
            url.startsWith("mailto:") -> Intent(Intent.ACTION_SENDTO, Uri.parse(url))
            else -> Intent(Intent.ACTION_VIEW, Uri.parse(url))
        }
        // NEW_TASK lets this start an activity even when the context is not itself an Activity.
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (_: Exception) {
        // No handler or malformed URI — silently ignored.
    }
}
