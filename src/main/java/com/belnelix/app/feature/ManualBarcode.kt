/*
 * Provides a full-screen Compose sheet where the operator types the last six barcode digits on an
 * on-screen numpad and gets a stock lookup result. The local functions add, removeLast and clear
 * mutate the shared remembered state (digits, isLoading, result, error), and add calls lookup as
 * soon as the sixth digit arrives. lookup runs a GET to the stock endpoint in the composition's
 * coroutine scope, decodes a LookupResponse and stores either the result or a user-facing error
 * message. The scrolling area renders the entry strip and one of four result states. The numpad
 * stays pinned below it, and Key supplies each button's press fill and scale.
 */
package com.belnelix.app.feature

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.belnelix.app.R
import com.belnelix.app.core.ApiException
import com.belnelix.app.core.AppConfig
import com.belnelix.app.core.LookupResponse
import com.belnelix.app.core.userMessage
import com.belnelix.app.ui.AppIcon
import com.belnelix.app.ui.AppType
import com.belnelix.app.ui.CloseAction
import com.belnelix.app.ui.HairlineDivider
import com.belnelix.app.ui.InlineMessage
import com.belnelix.app.ui.LoadingBlock
import com.belnelix.app.ui.LocalOverlays
import com.belnelix.app.ui.Metrics
import com.belnelix.app.ui.Palette
import com.belnelix.app.ui.ScreenScaffold
import com.belnelix.app.ui.appFixed
import com.belnelix.app.ui.card
import com.belnelix.app.ui.fixedSp
import com.belnelix.app.ui.monoStyle
import com.belnelix.app.ui.navigationBarBottom
import kotlinx.coroutines.launch
import kotlinx.serialization.SerializationException
import java.util.concurrent.CancellationException

/**
 * Manual stock lookup: the operator taps the trailing 6 digits of a barcode on
 * an in-app numpad and the product is looked up the moment the 6th digit lands.
 * The fixed `1000000` prefix is prepended to the typed digits.
 *
 * Behaviour:
 *  - 6 fixed boxes show what's been typed, with the next position highlighted.
 *  - Typing the 6th digit fires the lookup automatically.
 *  - The clear key resets the entry and the result so the operator can start over.
 *  - `⌫` erases one digit (and clears any result).
 *  - On result, the product card (or a not-found card) and the stock-update
 *    row appear below the entry.
 */
@Composable
fun ManualBarcodeSheet(onClose: () -> Unit) {
    val graph = LocalGraph.current
    val overlays = LocalOverlays.current
    val haptics = rememberHaptics()
    val scope = rememberCoroutineScope()
    // Single source for the entry size: add compares against it to trigger the lookup, and
    // EntryDisplay draws this many boxes.
    val length = AppConfig.BARCODE_SUFFIX_LENGTH

    // Holds only the typed digits, never the prefix, so its length stays between 0 and length.
    var digits by remember { mutableStateOf("") }
    var isLoading by remember { mutableStateOf(false) }
    var result by remember { mutableStateOf<LookupResponse?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    // Builds the barcode by prefixing the typed digits, so "123456" becomes "1000000123456".
    // Result and error are nulled before launching so the result area shows only LoadingBlock, and
    // isLoading makes add, removeLast and clear ignore keys until the request finishes.
    fun lookup() {
        val barcode = "1000000" + digits
        isLoading = true
        error = null
        result = null
        scope.launch {
            try {
                val api = graph.api
                // Query parameters go in the map and the body is null; the response body comes
                // back as a string and is decoded below.
                val body = api.send(
                    "GET",
                    "/stock/lookup",
                    mapOf("barcode" to barcode, "method" to "manual"),
                    null,
                )
                // Both decode failure types are turned into ApiException.InvalidResponse, so the
                // outer catch reports a malformed body through the same userMessage path as any
                // other API failure.
                val response = try {
                    api.json.decodeFromString(LookupResponse.serializer(), body)
                } catch (e: SerializationException) {
                    throw ApiException.InvalidResponse()
                } catch (e: IllegalArgumentException) {
                    throw ApiException.InvalidResponse()
                }
                result = response
                if (response.found) haptics.success() else haptics.warning()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                error = e.userMessage
                haptics.error()
            }
            // Runs after both a stored result and a handled error, re-enabling the numpad; it is
            // skipped only when the coroutine is cancelled.
            isLoading = false
        }
    }

    // Example: with "12345" entered, add("6") makes the length 6 and fires lookup. A following
    // add("7") sees a full entry, wipes digits, result and error, and starts over with "7".
    fun add(d: String) {
        if (isLoading) return
        // After a full entry, the next digit starts a fresh entry.
        if (digits.length >= length) {
            digits = ""
            result = null
            error = null
        }
        digits += d
        haptics.tap()
        if (digits.length == length) {
            lookup()
        }
    }

    // Does nothing on an empty entry. Clearing result and error keeps a product card from sitting
    // under a partial entry, and retyping the sixth digit fires a new lookup.
    fun removeLast() {
        if (isLoading || digits.isEmpty()) return
        digits = digits.dropLast(1)
        result = null
        error = null
        haptics.tap()
    }

    // Resets everything at once; unlike add and removeLast it gives no haptic tap.
    fun clear() {
        if (isLoading) return
        digits = ""
        result = null
        error = null
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(Palette.background),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The weight gives the scaffold all height left over after the numpad column, so only the
        // upper part scrolls.
        Box(Modifier.weight(1f)) {
            ScreenScaffold(
                title = "Barkod Yaz",
                largeTitle = false,
                leading = { CloseAction(onClick = onClose) },
                spacing = 16.dp,
            ) {
                item(key = "entry") {
                    EntryDisplay(digits = digits, length = length)
                }
                item(key = "result") {
                    // Branch order matters: loading wins over error, which wins over result.
                    // Because lookup nulls both before starting, at most one of error and result
                    // is set at a time.
                    when {
                        isLoading -> LoadingBlock()
                        error != null -> InlineMessage(error ?: "")
                        result != null -> {
                            // result is a delegated var and cannot be smart-cast, so it is read
                            // once into a local.
                            val res = result!!
                            Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                                // With no product in the response, a not-found card shows the
                                // barcode echoed back by the server. The stock label below appears
                                // in both cases.
                                res.product?.let { product ->
                                    ProductCard(product, Modifier.card(14.dp), true)
                                    val sheet = res.variantSheet
                                    if (sheet != null) {
                                        VariantSummaryButton(
                                            sheet.variants,
                                            remember(overlays, sheet) {
                                                {
                                                    overlays.sheet { dismiss ->
                                                        VariantsSheet(sheet, dismiss)
                                                    }
                                                }
                                            },
                                        )
                                    }
                                } ?: ProductNotFoundCard(res.barcode)
                                StockUpdatedLabel(res.stock)
                            }
                        }
                        else -> Column(
                            Modifier
                                .fillMaxWidth()
                                .padding(vertical = 18.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            AppIcon(R.drawable.ic_keyboard, tint = Palette.textTertiary, size = 26.dp)
                            Text(
                                "6. haneyi yazdığınızda ürün otomatik sorgulanır.",
                                color = Palette.textSecondary,
                                textAlign = TextAlign.Center,
                                style = AppType.footnote,
                            )
                        }
                    }
                }
            }
        }

        // Numpad is pinned to the bottom, outside the scrolling content.
        Column(
            Modifier
                .fillMaxWidth()
                .background(Palette.surface),
        ) {
            HairlineDivider()
            Box(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = Metrics.screenPadding)
                    .padding(top = 10.dp, bottom = 8.dp + navigationBarBottom()),
                contentAlignment = Alignment.Center,
            ) {
                // The local functions are passed by reference, so every key press goes through the
                // isLoading and length checks above.
                NumberPad(
                    onDigit = ::add,
                    onDelete = ::removeLast,
                    onClear = ::clear,
                )
            }
        }
    }
}

/** The 1000000 prefix + 6-box entry strip. The next-empty box has an accent ring. */
@Composable
private fun EntryDisplay(digits: String, length: Int) {
    Column(
        Modifier.card(14.dp).semantics {
            // Screen readers hear the typed digits, or "boş" when nothing is entered yet.
            contentDescription = "Girilen haneler: ${digits.ifEmpty { "boş" }}"
        },
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(
            "Barkodun son $length hanesini yazın",
            color = Palette.textSecondary,
            style = AppType.footnote,
        )
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                "1000000",
                color = Palette.textTertiary,
                maxLines = 1,
                style = monoStyle(20, FontWeight.SemiBold).copy(fontSize = fixedSp(20f)),
            )
            // A Spacer with start padding only gives a fixed 8dp gap between the prefix and the
            // boxes.
            Spacer(Modifier.padding(start = 8.dp))
            Row(
                Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Box i shows the digit at i or nothing. isNext is true only where i equals
                // digits.length, so the first box is ringed when the entry is empty and no box is
                // ringed once all six are filled.
                repeat(length) { i ->
                    val c = digits.getOrNull(i)?.toString() ?: ""
                    val isNext = i == digits.length
                    val shape = RoundedCornerShape(10.dp)
                    Box(
                        Modifier
                            .weight(1f)
                            .height(48.dp)
                            .clip(shape)
                            .background(Palette.surfaceAlt)
                            .border(
                                2.dp,
                                if (isNext) Palette.accent else Color.Transparent,
                                shape,
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            c,
                            color = Palette.textPrimary,
                            style = monoStyle(24, FontWeight.Bold).copy(fontSize = fixedSp(24f)),
                        )
                    }
                }
            }
        }
    }
}

/** 3-column numpad: 1-2-3 / 4-5-6 / 7-8-9 / clear-0-⌫. "clear" empties the entry, "delete" removes one digit. */
@Composable
fun NumberPad(onDigit: (String) -> Unit, onDelete: () -> Unit, onClear: () -> Unit) {
    // Three rows of digits + a last row with the two action keys flanking 0.
    val rows = listOf(
        listOf("1", "2", "3"),
        listOf("4", "5", "6"),
        listOf("7", "8", "9"),
        listOf("clear", "0", "delete"),
    )
    // widthIn caps the pad at 420dp on wide screens, and fillMaxWidth then fills up to that cap.
    Column(
        Modifier
            .widthIn(max = 420.dp)
            .fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        for (row in rows) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                for (key in row) {
                    // "clear" and "delete" are sentinel keys mapped to the action callbacks. Every
                    // other label is a digit passed straight to onDigit and also used as its
                    // accessibility description.
                    when (key) {
                        "clear" -> Key(true, Modifier.weight(1f), "Tümünü sil", onClear) {
                            AppIcon(R.drawable.ic_clear, tint = Palette.textSecondary, size = 20.dp)
                        }
                        "delete" -> Key(true, Modifier.weight(1f), "Son haneyi sil", onDelete) {
                            AppIcon(R.drawable.ic_backspace, tint = Palette.textSecondary, size = 20.dp)
                        }
                        else -> Key(false, Modifier.weight(1f), key, { onDigit(key) }) {
                            Text(
                                key,
                                color = Palette.textPrimary,
                                style = appFixed(24f, FontWeight.Bold),
                            )
                        }
                    }
                }
            }
        }
    }
}

/** A single numpad key with a press fill and scale; [isAction] swaps the fill tone. */
@Composable
private fun Key(
    isAction: Boolean,
    modifier: Modifier,
    description: String,
    onClick: () -> Unit,
    content: @Composable () -> Unit,
) {
    // The same interaction source is given to clickable, so pressed tracks real touches. Since
    // indication is null, the fill and scale below are the only press feedback.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // A press overrides the action tone, so both key kinds show the same pressed colour.
    val fill = when {
        pressed -> Palette.accentSoft
        isAction -> Palette.background
        else -> Palette.surfaceAlt
    }
    Box(
        modifier
            .height(50.dp)
            .scale(if (pressed) 0.96f else 1f)
            .clip(RoundedCornerShape(14.dp))
            .background(fill)
            .clickable(
                interactionSource = interaction,
                indication = null,
                onClick = onClick,
            )
            .semantics { contentDescription = description },
        contentAlignment = Alignment.Center,
    ) { content() }
}
