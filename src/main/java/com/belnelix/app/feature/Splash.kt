/*
 * Shows a full-screen branded intro and calls onFinished once a fixed timer runs out. One effect
 * flips `started`, which sets the targets for the background fade, subtitle fade and highlight
 * sweep. Per-letter effects animate a list of Animatables that drive each letter's fade, rise and
 * scale. When the system animator duration scale is exactly zero, the letters start fully shown,
 * the sweep stays parked off the left edge, and the hand-off comes at 800 ms instead of 1600 ms.
 */
package com.belnelix.app.feature

import android.provider.Settings
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.belnelix.app.ui.Palette
import com.belnelix.app.ui.appFixed
import com.belnelix.app.ui.brandStyle
import com.belnelix.app.ui.fixedSp
import kotlinx.coroutines.delay

/** Brief branded intro: letters resolve in, a silver sweep crosses, then it hands off. */
@Composable
fun SplashScreen(onFinished: () -> Unit) {
    val context = LocalContext.current
    // Read once and remembered for the screen's lifetime. If reading the setting throws, it falls
    // back to 1f, so motion stays on. Only an exact 0 counts as reduced motion, so a scale of 0.5
    // still animates.
    val reduceMotion = remember {
        runCatching {
            Settings.Global.getFloat(context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f)
        }.getOrDefault(1f) == 0f
    }
    var started by remember { mutableStateOf(false) }
    val letters = "PUCCA".toList()
    // Remembered so progress survives the recompositions each frame causes. Starting at 1f under
    // reduced motion makes the letters visible even though their effects return at once.
    val letterReveal = remember { letters.map { Animatable(if (reduceMotion) 1f else 0f) } }
    val density = LocalDensity.current

    // Dismiss unconditionally, even if an animation is interrupted.
    LaunchedEffect(Unit) {
        started = true
        // The hand-off ignores animation progress. At 1600 ms, the last letter has started its
        // spring at 280 ms and the sweep has ended at 1400 ms (600 ms delay plus 800 ms).
        delay(if (reduceMotion) 800 else 1600)
        onFinished()
    }
    // Stagger each letter's spring reveal (~70ms apart).
    letters.forEachIndexed { index, _ ->
        LaunchedEffect(index) {
            if (reduceMotion) return@LaunchedEffect
            // The delay grows with the index, so "A" (index 4) waits 280 ms before its spring
            // starts.
            delay(70L * index)
            letterReveal[index].animateTo(1f, spring(dampingRatio = 0.78f, stiffness = 200f))
        }
    }
    // Both values start at 0 and animate once `started` becomes true, because the first
    // composition sees false.
    val bgAlpha by animateFloatAsState(if (started) 1f else 0f, tween(400), label = "bg")
    val subtitleAlpha by animateFloatAsState(if (started) 1f else 0f, tween(400, delayMillis = if (reduceMotion) 100 else 500), label = "sub")
    // Silver sweep: translate a soft highlight band across the wordmark once.
    val sweep by animateFloatAsState(
        targetValue = if (started && !reduceMotion) 1.2f else -1.2f,
        animationSpec = tween(800, delayMillis = 600, easing = FastOutSlowInEasing),
        label = "sweep",
    )

    // A remembered source with no indication means taps show no ripple while the empty onClick
    // consumes them.
    val interaction = remember { MutableInteractionSource() }
    Box(
        Modifier
            .fillMaxSize()
            .background(Palette.ink)
            // Swallow touches during the intro.
            .clickable(interactionSource = interaction, indication = null, onClick = {})
            .semantics {
                contentDescription = "Pucca GSM"
            },
        contentAlignment = Alignment.Center,
    ) {
        // Layer 1: background radial vignette with focal brightening.
        Box(
            Modifier
                .fillMaxSize()
                .graphicsLayer { alpha = bgAlpha }
                .background(
                    Brush.radialGradient(
                        colors = listOf(Color(0xFF23272F), Palette.ink),
                        radius = with(density) { 380.dp.toPx() },
                    ),
                ),
        )

        Column(
            Modifier.padding(horizontal = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Layer 2: wordmark letters + tracking + sweep (clip to the word).
            Row(
                Modifier
                    .graphicsLayer(compositingStrategy = CompositingStrategy.Offscreen)
                    .drawWithContent {
                        // The letters are drawn first so the SrcAtop rectangle has destination
                        // pixels. Together with the offscreen layer, the highlight appears only
                        // where the glyphs are, not across the gaps.
                        drawContent()
                        val band = size.width * 0.35f
                        // The sweep runs from -1.2 to 1.2 times the width, so the band starts and
                        // ends fully outside the row. With a width of 300 px, the band is 105 px
                        // wide and x moves from -360 to 360. At the start, its right edge (-255)
                        // is still off the left side.
                        val x = sweep * size.width
                        drawRect(
                            brush = Brush.horizontalGradient(
                                listOf(Color.White.copy(alpha = 0f), Color.White.copy(alpha = 0.85f), Color.White.copy(alpha = 0f)),
                                startX = x,
                                endX = x + band,
                            ),
                            topLeft = Offset(x, 0f),
                            size = Size(band, size.height),
                            blendMode = BlendMode.SrcAtop,
                        )
                    },
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each letter starts this far below its resting place and rises as `a` goes from 0
                // to 1.
                val distancePx = with(density) { 18.dp.toPx() }
                letters.forEachIndexed { i, ch ->
                    val a = letterReveal[i].value
                    Text(
                        text = ch.toString(),
                        style = brandStyle(44f).copy(brush = Palette.silverGradient),
                        modifier = Modifier.graphicsLayer {
                            // The spring (damping 0.78) can overshoot past 1, so only alpha is
                            // clamped. Translation and scale use the raw value, which lets an
                            // overshooting letter sit briefly above its rest point and slightly
                            // larger than full size.
                            alpha = a.coerceIn(0f, 1f)
                            translationY = (1f - a) * distancePx
                            // The scale runs from 0.86 at a=0 to 1.0 at a=1. At a=0.5 it is 0.93,
                            // with the letter 9 dp below its rest point.
                            val s = 0.86f + 0.14f * a
                            scaleX = s
                            scaleY = s
                        },
                    )
                }
            }
            // Layer 3: GSM subtitle.
            Text(
                text = "GSM",
                color = Palette.silverDim,
                style = appFixed(14f, FontWeight.SemiBold)
                    .copy(letterSpacing = fixedSp(14f)),
                modifier = Modifier
                    .padding(start = 14.dp)
                    .graphicsLayer {
                        alpha = subtitleAlpha
                        // The subtitle rises 6 dp while it fades in, so at alpha 0.5 it sits 3 dp
                        // low.
                        translationY = (1f - subtitleAlpha) * 6.dp.toPx()
                    },
            )
        }
    }
}
