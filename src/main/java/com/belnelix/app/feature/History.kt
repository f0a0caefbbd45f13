/*
 * Builds the history screen from the history model in LocalMainModels. The top card shows today
 * and total counts, with a segmented filter below it. Under those sits one state: an error, a
 * loading spinner, an empty message, or log rows grouped by day. Reloads go through
 * model.reload(graph.api) on first composition, through the scaffold's onRefresh, on a filter change
 * and on error retry. Composing the row whose id matches the last entry of model.logs launches
 * model.loadMoreIfNeeded. Rows that carry a barcode and are not name searches open ProductLookupSheet
 * through the overlay host.
 */
package com.belnelix.app.feature

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.belnelix.app.R
import com.belnelix.app.core.Fmt
import com.belnelix.app.core.QueryLog
import com.belnelix.app.core.StandShortLabels
import com.belnelix.app.ui.AppType
import com.belnelix.app.ui.HairlineDivider
import com.belnelix.app.ui.Chevron
import com.belnelix.app.ui.EmptyStateView
import com.belnelix.app.ui.ErrorStateView
import com.belnelix.app.ui.IconTile
import com.belnelix.app.ui.Palette
import com.belnelix.app.ui.ScreenScaffold
import com.belnelix.app.ui.ShrinkingText
import com.belnelix.app.ui.StatusPill
import com.belnelix.app.ui.appFixed
import com.belnelix.app.ui.card
import com.belnelix.app.ui.LocalOverlays
import com.belnelix.app.ui.monoStyle
import com.belnelix.app.ui.rowClickable
import com.belnelix.app.ui.tappable
import kotlinx.coroutines.launch

/**
 * graph supplies the api and home state. scope lets click callbacks, which are not suspend contexts,
 * launch reloads.
 */
@Composable
fun HistoryScreen() {
    val graph = LocalGraph.current
    val home = graph.home
    val model = LocalMainModels.current.history
    val overlays = LocalOverlays.current
    val scope = rememberCoroutineScope()

    // Keyed on Unit, this reload runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { model.reload(graph.api) }

    ScreenScaffold(
        title = "Geçmiş",
        onRefresh = { model.reload(graph.api) },
        spacing = 18.dp,
    ) {
        item("summary") {
            Row(
                modifier = Modifier.card(padding = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Until the model has a summary, both figures show an en dash placeholder.
                SummaryItem(model.summary?.let { Fmt.number(it.today) } ?: "–", "Bugün", Modifier.weight(1f))
                // A 1dp by 36dp vertical rule separates the two figures, with a 12dp gap between
                // the rule and the right-hand figure only.
                Box(Modifier.width(1.dp).height(36.dp).background(Palette.border))
                Spacer(Modifier.width(12.dp))
                SummaryItem(model.summary?.let { Fmt.number(it.total) } ?: "–", "Toplam sorgu", Modifier.weight(1f))
            }
        }

        item("filter") {
            // Option indexes follow Filter.entries order, so the selected index is the current
            // filter's ordinal. onSelect maps an index back the same way.
            SegmentedControl(
                options = HistoryModel.Filter.entries.map { it.title },
                selected = model.filter.ordinal,
                onSelect = {
                    val f = HistoryModel.Filter.entries[it]
                    if (f != model.filter) { model.filter = f; scope.launch { model.reload(graph.api) } }
                },
            )
        }

        val error = model.errorMessage
        // The order of the branches decides what shows. An error replaces content only while there
        // are no logs. For example, an error with five logs still shows the list. The empty state
        // appears only after hasLoaded is true.
        when {
            error != null && model.logs.isEmpty() -> item("error") {
                ErrorStateView(
                    message = error,
                    modifier = Modifier.card(padding = 8.dp),
                    onRetry = { scope.launch { model.reload(graph.api) } },
                )
            }
            !model.hasLoaded -> item("loading") {
                Box(Modifier.fillMaxWidth().card(padding = 0.dp).padding(30.dp), Alignment.Center) {
                    CircularProgressIndicator(modifier = Modifier.size(22.dp), strokeWidth = 2.5.dp)
                }
            }
            model.logs.isEmpty() -> item("empty") {
                EmptyStateView(
                    R.drawable.ic_history,
                    "Kayıt yok",
                    if (model.filter == HistoryModel.Filter.All)
                        "Sorguladığınız ürünler burada listelenir."
                    else "Bu filtreye uyan sorgu bulunamadı.",
                    Modifier.card(padding = 4.dp),
                )
            }
            else -> {
                for (group in model.groups) {
                    // Lazy item keys must be unique, so every group needs a distinct day value.
                    item("day-${group.day}") {
                        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                            Text(group.title, style = AppType.subhead, color = Palette.textSecondary)
                            Column(Modifier.card(padding = 0.dp)) {
                                group.logs.forEachIndexed { index, log ->
                                    if (index > 0) HairlineDivider(inset = 16.dp)
                                    val barcode = log.barcode
                                    // Only barcode lookups are tappable. Name searches and rows
                                    // without a barcode render as plain rows.
                                    val canOpen = barcode != null && !log.isSearch
                                    // The repeated null check lets barcode smart-cast to a
                                    // non-null String inside the click lambda.
                                    val rowModifier = if (canOpen && barcode != null) {
                                        Modifier.rowClickable {
                                            overlays.sheet {
                                                // The sheet host passes its dismiss callback as it,
                                                // and that is forwarded as onClose.
                                                ProductLookupSheet(barcode = barcode, onClose = it)
                                            }
                                        }
                                    } else Modifier
                                    QueryLogRow(
                                        log = log,
                                        modifier = rowModifier,
                                        labels = home.standShortLabels,
                                        showsChevron = canOpen,
                                    )
                                    // The comparison is against the last of all loaded logs, not
                                    // the last in this group, so only the final row in the whole
                                    // list triggers. Because the effect is keyed on the id, it
                                    // runs once per distinct last id. When new logs extend the
                                    // list, the new last row triggers it again.
                                    if (log.id == model.logs.lastOrNull()?.id) {
                                        LaunchedEffect(log.id) { model.loadMoreIfNeeded(graph.api, log) }
                                    }
                                }
                            }
                        }
                    }
                }
                // While the model reports isLoadingMore, a spinner card is appended after the day
                // groups.
                if (model.isLoadingMore) item("more") {
                    Box(Modifier.fillMaxWidth().card(padding = 0.dp).padding(16.dp), Alignment.Center) {
                        CircularProgressIndicator(modifier = Modifier.size(22.dp), strokeWidth = 2.5.dp)
                    }
                }
            }
        }
    }
}

/**
 * Shows a large figure over a small caption. The tnum feature gives digits equal widths so
 * changing counts do not shift sideways.
 */
@Composable
private fun SummaryItem(value: String, title: String, modifier: Modifier) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(
            value,
            style = appFixed(26f, FontWeight.ExtraBold).copy(fontFeatureSettings = "tnum"),
            color = Palette.textPrimary,
        )
        Text(title, style = AppType.footnote, color = Palette.textSecondary)
    }
}

@Composable
fun SegmentedControl(options: List<String>, selected: Int, onSelect: (Int) -> Unit) {
    // The 2dp inner padding comes before the constraints are read, so maxWidth is the track width
    // inside that padding.
    BoxWithConstraints(
        Modifier.fillMaxWidth().height(34.dp).clip(RoundedCornerShape(9.dp)).background(Palette.surfaceAlt).padding(2.dp),
    ) {
        // Each segment gets an equal share. For example, a 300dp track with 3 options gives 100dp
        // segments, and selecting index 2 targets an offset of 200dp.
        val segmentWidth = maxWidth / options.size
        // The indicator slides to the new segment over 220ms instead of jumping.
        val offset by animateDpAsState(
            targetValue = segmentWidth * selected,
            animationSpec = tween(220),
            label = "segment",
        )
        // Selected segment
        Box(
            Modifier.offset { IntOffset(offset.roundToPx(), 0) }
                .width(segmentWidth).fillMaxHeight()
                .shadow(1.dp, RoundedCornerShape(7.dp))
                .clip(RoundedCornerShape(7.dp))
                .background(if (Palette.isDark) Palette.border else Palette.surface),
        )
        // This Row is drawn after the indicator, so the labels sit on top of it. Equal weights
        // make each tap area match segmentWidth.
        Row(Modifier.fillMaxWidth().fillMaxHeight()) {
            options.forEachIndexed { index, title ->
                Box(
                    Modifier.weight(1f).fillMaxHeight().tappable { onSelect(index) },
                    contentAlignment = Alignment.Center,
                ) {
                    // The selected label is bold and the rest are medium weight. All labels stay
                    // on one line.
                    Text(
                        title,
                        style = AppType.footnote.copy(
                            fontWeight = if (index == selected) FontWeight.Bold else FontWeight.Medium,
                        ),
                        color = Palette.textPrimary,
                        textAlign = TextAlign.Center,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}

/**
 * Renders one log entry as an icon tile, a two-line text column and a trailing status. It takes an
 * optional chevron. Callers supply the click modifier and the short labels for the quantity
 * badges.
 */
@Composable
fun QueryLogRow(
    log: QueryLog,
    modifier: Modifier = Modifier,
    labels: StandShortLabels = StandShortLabels(),
    showsChevron: Boolean = false,
) {
    // Any method other than camera or search, including null, falls back to the keyboard icon.
    val icon = when (log.method) {
        "camera" -> R.drawable.ic_scan_barcode
        "search" -> R.drawable.ic_search
        else -> R.drawable.ic_keyboard
    }
    Row(modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        // The found flag alone picks the accent or bad colours of the tile.
        IconTile(icon, tint = if (log.found) Palette.accent else Palette.bad, background = if (log.found) Palette.accentSoft else Palette.badSoft, size = 38.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            // Searches show the quoted query, with null shown as empty quotes. Other rows show the
            // product name, or a fixed fallback when the name is null.
            Text(
                if (log.isSearch) "“${log.query.orEmpty()}”" else (log.productName ?: "Stokta kayıtlı değil"),
                style = AppType.subhead,
                color = Palette.textPrimary,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // The subtitle always ends with the formatted time. Non-search rows lead with the
            // formatted barcode, using an empty string when it is null.
            ShrinkingText(
                if (log.isSearch) "İsim araması • ${Fmt.time(log.createdInstant)}"
                else "${Fmt.barcode(log.barcode.orEmpty())} • ${Fmt.time(log.createdInstant)}",
                monoStyle(12),
                Palette.textTertiary,
            )
        }
        Spacer(Modifier.width(6.dp))
        val eskiKalan = log.eskiKalan
        val yeniKalan = log.yeniKalan
        // Searches show a result-count pill, with a null count shown as 0. Found rows show two
        // badges only when both quantities are present. Not-found rows show a red pill. A found
        // row missing either quantity shows no trailing status.
        when {
            log.isSearch -> StatusPill((log.resultCount ?: 0).toString() + " sonuç")
            log.found && eskiKalan != null && yeniKalan != null -> Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                QuantityBadge(labels.eski, eskiKalan)
                QuantityBadge(labels.yeni, yeniKalan)
            }
            !log.found -> StatusPill("Bulunamadı", tint = Palette.bad, background = Palette.badSoft)
        }
        // The chevron appears only when the caller marks the row as openable, which keeps it
        // consistent with the click modifier.
        if (showsChevron) { Spacer(Modifier.width(8.dp)); Chevron() }
    }
}
