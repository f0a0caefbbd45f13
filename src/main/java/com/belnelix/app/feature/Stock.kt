/*
 * Builds the stock screen: a search field on top, and below it either the search results while a
 * search is active, or the scan and type action cards, the recent queries and a stock-updated
 * label. StockScreen reads shared objects from LocalGraph and the stock model from
 * LocalMainModels, and opens every lookup (scanner, manual entry, product detail) as an overlay
 * through the OverlayController. Each overlay's onDismissed ends in refreshAfterQuery, which
 * invalidates the home store and reloads recent queries, so the list shows what was looked up
 * inside the overlay. Requests placed in router.stockAction are taken once and cleared, and each
 * opens the matching overlay.
 */
package com.belnelix.app.feature

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.belnelix.app.R
import com.belnelix.app.core.AppGraph
import com.belnelix.app.core.AppRouter
import com.belnelix.app.core.Fmt
import com.belnelix.app.core.HomeStore
import com.belnelix.app.core.Product
import com.belnelix.app.core.StandNames
import com.belnelix.app.ui.AppIcon
import com.belnelix.app.ui.AppType
import com.belnelix.app.ui.CardList
import com.belnelix.app.ui.Chevron
import com.belnelix.app.ui.EmptyStateView
import com.belnelix.app.ui.ErrorStateView
import com.belnelix.app.ui.IconTile
import com.belnelix.app.ui.LoadingBlock
import com.belnelix.app.ui.LocalOverlays
import com.belnelix.app.ui.Metrics
import com.belnelix.app.ui.OverlayController
import com.belnelix.app.ui.Palette
import com.belnelix.app.ui.ScreenScaffold
import com.belnelix.app.ui.SectionHeader
import com.belnelix.app.ui.StockLevel
import com.belnelix.app.ui.appFixed
import com.belnelix.app.ui.card
import com.belnelix.app.ui.monoStyle
import com.belnelix.app.ui.pressable
import com.belnelix.app.ui.rowClickable
import com.belnelix.app.ui.tappable

import kotlinx.coroutines.launch

/** Stok ekranı: arama, hızlı işlemler ve son sorgular. */
@Composable
fun StockScreen() {
    val graph = LocalGraph.current
    val router = graph.router
    val home = graph.home
    val model = LocalMainModels.current.stock
    val overlays = LocalOverlays.current
    val focusManager = LocalFocusManager.current
    val resultsListState = rememberLazyListState()

    // Keyed on router.stockAction, so a new request restarts the effect. It reads the value and
    // then sets it to null, which uses the request up. The restart caused by the null key returns
    // at once. If the field were left set, a second identical request would not change the key and
    // would not fire again.
    LaunchedEffect(router.stockAction) {
        val action = router.stockAction ?: return@LaunchedEffect
        router.stockAction = null
        when (action) {
            AppRouter.StockAction.Scan -> openScanner(overlays, home, graph, model)
            AppRouter.StockAction.Manual -> openManual(overlays, home, graph, model)
        }
    }
    // The Unit key runs this only when the screen enters composition. Later reloads come from
    // refreshAfterQuery after each overlay closes.
    LaunchedEffect(Unit) { model.loadRecent() }
    // Drops focus as soon as a scroll starts, which also hides the keyboard while the user browses
    // results.
    LaunchedEffect(resultsListState.isScrollInProgress) {
        if (resultsListState.isScrollInProgress) focusManager.clearFocus()
    }

    ScreenScaffold(title = "Stok", listState = resultsListState) {
        item("search") { SearchBar(model) }

        // The order of the when branches matters. An error wins over everything, an empty list
        // comes next, and only then are results shown. So a failed search hides any results left
        // from an earlier query.
        if (model.isSearching) {
            val error = model.searchError
            when {
                error != null -> item("error") {
                    ErrorStateView(
                        message = error,
                        modifier = Modifier.card(padding = 8.dp),
                        onRetry = { model.submit() },
                    )
                }
                model.results.isEmpty() -> item("empty") {
                    // While the first fetch is still running the list is empty, so a loading block
                    // shows here instead of a "no results" message that would otherwise flash
                    // briefly.
                    if (model.isSearchLoading) LoadingBlock()
                    else EmptyStateView(
                        icon = R.drawable.ic_search,
                        title = "Sonuç bulunamadı",
                        message = "Farklı bir kelime deneyin veya barkodu okutun.",
                        modifier = Modifier.card(padding = 4.dp),
                    )
                }
                else -> item("results") {
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        // The model may return only part of the matches. For example, total 250
                        // with 50 results reads "250 sonuçtan ilk 50 tanesi". Total 12 with 12
                        // results reads "12 sonuç".
                        val summary = if (model.total > model.results.size)
                            "${Fmt.number(model.total)} sonuçtan ilk ${model.results.size} tanesi"
                        else "${model.results.size} sonuç"
                        Text(
                            summary,
                            style = AppType.caption,
                            color = Palette.textTertiary,
                        )
                        // While a newer search is loading, the previous results stay on screen
                        // dimmed to 0.6 alpha instead of being replaced by a spinner.
                        CardList(
                            model.results,
                            Modifier.graphicsLayer { alpha = if (model.isSearchLoading) 0.6f else 1f },
                        ) { product ->
                            ProductRow(
                                product,
                                Modifier.rowClickable {
                                    // Focus is cleared first so the keyboard closes before the
                                    // sheet opens. "search" tells ProductLookupSheet where the
                                    // lookup came from.
                                    focusManager.clearFocus()
                                    openProduct(
                                        overlays,
                                        home,
                                        graph,
                                        model,
                                        product.barcode,
                                        "search",
                                    )
                                },
                            )
                        }
                    }
                }
            }
        } else {
            item("actions") {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    ActionCard(
                        icon = R.drawable.ic_scan_barcode,
                        title = "Kamerayla Tara",
                        subtitle = "Barkodu okut",
                        modifier = Modifier.weight(1f),
                    ) { openScanner(overlays, home, graph, model) }
                    ActionCard(
                        icon = R.drawable.ic_keyboard,
                        title = "Barkod Yaz",
                        subtitle = "Son 6 hane",
                        modifier = Modifier.weight(1f),
                    ) { openManual(overlays, home, graph, model) }
                }
            }

            item("recent") {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    SectionHeader(
                        title = "Son sorguların",
                        actionLabel = "Geçmiş",
                    ) { router.tab = AppRouter.Tab.History }
                    if (model.recent.isEmpty()) {
                        EmptyStateView(
                            icon = R.drawable.ic_scan_barcode,
                            title = "Henüz sorgu yok",
                            message = "Bir barkod okutun veya yazın; son baktığınız ürünler burada görünür.",
                            modifier = Modifier.card(padding = 4.dp),
                        )
                    } else {
                        CardList(model.recent) { log ->
                            QueryLogRow(
                                log = log,
                                labels = home.standShortLabels,
                                modifier = Modifier.rowClickable {
                                    // A log entry with a null barcode does nothing when tapped.
                                    // The entry is still listed.
                                    log.barcode?.let { barcode ->
                                        openProduct(
                                            overlays,
                                            home,
                                            graph,
                                            model,
                                            barcode,
                                            "history",
                                        )
                                    }
                                },
                            )
                        }
                    }
                }
            }

            item("updated") {
                // home.data is null until the home store has loaded, so the label can receive
                // null.
                StockUpdatedLabel(home.data?.stock)
            }
        }
    }
}

/**
 * Runs after every overlay closes. invalidate clears the home store's last-load time, so its next
 * load fetches again. loadRecent is a suspend call started from a plain callback outside
 * composition, so it is launched on graph.scope.
 */
private fun refreshAfterQuery(home: HomeStore, graph: AppGraph, model: StockModel) {
    home.invalidate()
    graph.scope.launch { model.loadRecent() }
}

private fun openManual(
    overlays: OverlayController,
    home: HomeStore,
    graph: AppGraph,
    model: StockModel,
) {
    // The sheet gets a close callback to dismiss itself. Dismissing it triggers the refresh.
    overlays.sheet(onDismissed = { refreshAfterQuery(home, graph, model) }, content = manualBarcodeSheetContent)
}

/** Kamera ekranını açar; kapanınca sorgular yenilenir, manuel giriş seçildiyse
 *  ardından manuel sayfa açılır. */
private fun openScanner(
    overlays: OverlayController,
    home: HomeStore,
    graph: AppGraph,
    model: StockModel,
) {
    // A local flag captured by both lambdas. The scanner's manual-entry callback sets it before
    // calling close, so it is already true when onDismissed runs. onDismissed then opens the manual
    // sheet after the full-screen scanner is gone, which chains scanner to sheet without the two
    // overlays overlapping.
    var openManualAfterClose = false
    overlays.fullScreen(
        onDismissed = {
            refreshAfterQuery(home, graph, model)
            if (openManualAfterClose) openManual(overlays, home, graph, model)
        },
    ) { close ->
        BarcodeScannerScreen(close) {
            openManualAfterClose = true
            close()
        }
    }
}

private fun openProduct(
    overlays: OverlayController,
    home: HomeStore,
    graph: AppGraph,
    model: StockModel,
    barcode: String,
    method: String,
) {
    // method records where the lookup came from, either "search" or "history", and is passed
    // unchanged to ProductLookupSheet.
    overlays.sheet(onDismissed = { refreshAfterQuery(home, graph, model) }) { close ->
        ProductLookupSheet(barcode, method, close)
    }
}

@Composable
private fun SearchBar(model: StockModel) {
    val focusManager = LocalFocusManager.current
    // Local focus state only drives the border: 1.5dp in the accent color when focused, 1dp in the
    // border color otherwise.
    var isFocused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(Metrics.controlRadius)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 50.dp)
            .clip(shape)
            .background(Palette.surface)
            .border(
                width = if (isFocused) 1.5.dp else 1.dp,
                color = if (isFocused) Palette.accent else Palette.border,
                shape = shape,
            )
            .padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AppIcon(
            R.drawable.ic_search,
            tint = Palette.textTertiary,
            size = 19.dp,
        )
        Spacer(Modifier.width(10.dp))
        Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
            // The placeholder sits in the same Box behind the text field and is drawn only while
            // the query is empty. The field itself draws no hint.
            if (model.query.isEmpty()) {
                Text(
                    "Ürün adı, model veya barkod ara",
                    style = AppType.body,
                    color = Palette.textTertiary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Every keystroke goes to model.updateQuery, so the model owns the text. The
            // keyboard's search action calls submit and then hides the keyboard.
            BasicTextField(
                value = model.query,
                onValueChange = { model.updateQuery(it) },
                modifier = Modifier
                    .fillMaxWidth()
                    .onFocusChanged { isFocused = it.isFocused },
                textStyle = AppType.body.copy(color = Palette.textPrimary),
                singleLine = true,
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.None,
                    autoCorrectEnabled = false,
                    imeAction = ImeAction.Search,
                ),
                keyboardActions = KeyboardActions(
                    onSearch = {
                        model.submit()
                        focusManager.clearFocus()
                    },
                ),
                cursorBrush = SolidColor(Palette.accent),
            )
        }
        // The clear icon appears only when there is text. Clearing goes through updateQuery("")
        // like any other edit, so the model reacts the same way it does to typing.
        if (model.query.isNotEmpty()) {
            Spacer(Modifier.width(8.dp))
            AppIcon(
                R.drawable.ic_circle_x,
                modifier = Modifier.tappable {
                    model.updateQuery("")
                    focusManager.clearFocus()
                },
                contentDescription = "Aramayı temizle",
                tint = Palette.textTertiary,
                size = 20.dp,
            )
        }
    }
}

@Composable
private fun ActionCard(
    icon: Int,
    title: String,
    subtitle: String,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // pressable comes before card in the modifier chain, so press handling wraps the whole card.
    // The weight passed in by the caller gives both cards in the row equal width.
    Column(
        modifier = modifier
            .pressable(onClick = onClick)
            .card(padding = 16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        IconTile(icon = icon, size = 48.dp)
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                title,
                style = AppType.headline,
                color = Palette.textPrimary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(subtitle, style = AppType.footnote, color = Palette.textSecondary)
        }
    }
}

@Composable
fun ProductRow(product: Product, modifier: Modifier = Modifier) {
    // Lays out the name and formatted barcode on the left, one quantity badge per stand, and a
    // chevron. The text column takes weight 1, so long names wrap to two lines and the badges keep
    // their size.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            Text(
                product.name,
                style = AppType.subhead,
                color = Palette.textPrimary,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                Fmt.barcode(product.barcode),
                style = monoStyle(12),
                color = Palette.textTertiary,
                maxLines = 1,
            )
        }
        Spacer(Modifier.width(6.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each stand label is shortened through StandNames.short, and its kalan value is
            // passed as the badge quantity.
            product.stands.forEach { stand ->
                QuantityBadge(StandNames.short(stand.label), stand.kalan)
            }
        }
        Spacer(Modifier.width(8.dp))
        Chevron()
    }
}

@Composable
fun QuantityBadge(label: String, quantity: Int) {
    // The level is computed from the raw quantity, while the number shown is clamped at zero. A
    // quantity of -3 displays "0" but still gets the colors StockLevel picks for -3.
    val level = StockLevel.of(quantity)
    // The 40dp minimum width keeps badges with one- or two-digit counts the same size, so they
    // line up across rows.
    Column(
        modifier = Modifier
            .widthIn(min = 40.dp)
            .clip(RoundedCornerShape(9.dp))
            .background(level.softColor)
            .padding(horizontal = 4.dp, vertical = 5.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            "${quantity.coerceAtLeast(0)}",
            style = appFixed(15f, FontWeight.ExtraBold),
            color = level.color,
            maxLines = 1,
        )
        Text(
            label,
            style = appFixed(9f, FontWeight.SemiBold),
            color = level.color,
            maxLines = 1,
        )
    }
}
