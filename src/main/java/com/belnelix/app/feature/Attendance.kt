/*
 * Renders the attendance screen from the shared attendance model and the home model. On first
 * composition it loads status and shift history, then lays out a hero card, three stat tiles, a
 * help card and a paged history list in ScreenScaffold. A QR scan opens a full-screen overlay
 * whose result is applied to the model, after which the model and home data are reloaded. Another
 * screen can request a scan by setting the router flag attendanceScanRequested, which this screen
 * consumes and clears. The hero card, the rows and the text helpers only read the AttendanceStatus
 * and Shift values they are given.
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnelix.app.R
import com.belnelix.app.core.AttendanceStatus
import com.belnelix.app.core.Fmt
import com.belnelix.app.core.ScanResult
import com.belnelix.app.core.Shift
import com.belnelix.app.ui.ActivityIndicator
import com.belnelix.app.ui.AppButton
import com.belnelix.app.ui.AppIcon
import com.belnelix.app.ui.AppType
import com.belnelix.app.ui.ButtonKind
import com.belnelix.app.ui.CardList
import com.belnelix.app.ui.EmptyStateView
import com.belnelix.app.ui.ErrorStateView
import com.belnelix.app.ui.LoadingBlock
import com.belnelix.app.ui.LocalOverlays
import com.belnelix.app.ui.Palette
import com.belnelix.app.ui.ScreenScaffold
import com.belnelix.app.ui.SectionHeader
import com.belnelix.app.ui.ShrinkingText
import com.belnelix.app.ui.StatusPill
import com.belnelix.app.ui.appFixed
import com.belnelix.app.ui.card
import com.belnelix.app.ui.tappable

import java.time.Instant

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// MARK: - Screen

@Composable
fun AttendanceScreen() {
    val graph = LocalGraph.current
    val nav = graph.router
    val home = graph.home
    val model = LocalMainModels.current.attendance
    val overlays = LocalOverlays.current
    val scope = rememberCoroutineScope()

    // Runs in three steps: the scan result is applied to the model at once, home data is
    // invalidated, and then a coroutine reloads the model and refreshes home in sequence. The
    // coroutine runs on graph.scope rather than the remembered scope, which is cancelled when this
    // screen leaves composition while the overlay may still be closing.
    fun openScanner() {
        overlays.fullScreen { dismiss ->
            AttendanceScanScreen(
                dismiss,
                { result: ScanResult ->
                    model.apply(result)
                    home.invalidate()
                    graph.scope.launch {
                        model.load(graph.api)
                        home.load(force = true)
                    }
                },
            )
        }
    }

    // Keyed on Unit, so it runs each time the screen enters composition. Pull-to-refresh calls the
    // same load, as do the retry and post-scan paths.
    LaunchedEffect(Unit) { model.load(graph.api) }

    // Honor a pending scan request set elsewhere.
    LaunchedEffect(nav.attendanceScanRequested) {
        // The flag is cleared before the overlay opens. When the key then changes to false the
        // effect restarts, fails this check and does nothing, so the scanner opens only once per
        // request.
        if (nav.attendanceScanRequested) {
            nav.attendanceScanRequested = false
            openScanner()
        }
    }

    ScreenScaffold(
        "Mesai",
        onRefresh = { model.load(graph.api) },
    ) {
        item(key = "hero") {
            // Until the attendance model has its own status, the hero shows the status already
            // held by the home model, so the card is not blank on first entry.
            AttendanceHeroCard(status = model.status ?: home.attendance, onScan = { openScanner() })
        }

        val error = model.errorMessage
        // The full error view replaces the stats and history only when no status has loaded yet.
        // If a reload fails after a status exists, the error is hidden and the previous data stays
        // on screen.
        if (error != null && model.status == null) {
            item(key = "error") {
                ErrorStateView(
                    error,
                    modifier = Modifier.card(8.dp),
                    onRetry = { scope.launch { model.load(graph.api) } },
                )
            }
        } else {
            item(key = "stats") {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // A missing status shows zero for each period. For example, todayMinutes null
                    // formats Fmt.duration(0) rather than hiding the tile.
                    StatTile("Bugün", Fmt.duration(model.status?.todayMinutes ?: 0), Modifier.weight(1f))
                    StatTile("Bu hafta", Fmt.duration(model.status?.weekMinutes ?: 0), Modifier.weight(1f))
                    StatTile("Bu ay", Fmt.duration(model.status?.monthMinutes ?: 0), Modifier.weight(1f))
                }
            }

            item(key = "how") {
                Column(Modifier.card(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("Nasıl çalışır?", style = AppType.subhead, color = Palette.textPrimary)
                    Text(
                        "Girişte ve çıkışta mağazadaki QR kodu okut.",
                        style = AppType.caption,
                        color = Palette.textTertiary,
                    )
                }
            }

            item(key = "history") {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    SectionHeader("Mesai geçmişi")
                    when {
                        model.shifts.isEmpty() -> {
                            // The spinner appears only on an initial load with no status. If a
                            // status exists but has no shifts, the empty state shows even while a
                            // load is running.
                            if (model.isLoading && model.status == null) {
                                LoadingBlock()
                            } else {
                                EmptyStateView(
                                    R.drawable.ic_clock,
                                    "Henüz mesai kaydı yok",
                                    "İlk girişinizi yaptığınızda burada görünür.",
                                    Modifier.card(4.dp),
                                )
                            }
                        }
                        else -> {
                            CardList(
                                items = model.shifts,
                            ) { shift -> ShiftRow(shift) }
                            // A non-null nextBefore means more history can be fetched. Tapping is
                            // disabled while isLoadingMore is true, so a second loadMore cannot
                            // start before the first finishes.
                            if (model.nextBefore != null) {
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .tappable(enabled = !model.isLoadingMore) {
                                            scope.launch { model.loadMore(graph.api) }
                                        }
                                        .padding(vertical = 12.dp),
                                    horizontalArrangement = Arrangement.Center,
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    if (model.isLoadingMore) {
                                        ActivityIndicator(size = 18.dp)
                                        Spacer(Modifier.width(8.dp))
                                    }
                                    Text("Daha fazla göster", style = AppType.subhead, color = Palette.accent)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

// MARK: - Sub-views

@Composable
private fun StatTile(title: String, value: String, modifier: Modifier) {
    // The caller passes Modifier.weight(1f) for each of the three tiles, so they split the row
    // equally. ShrinkingText lets long durations shrink instead of wrapping.
    Column(
        modifier = modifier.card(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(title, style = AppType.caption, color = Palette.textTertiary)
        ShrinkingText(
            value,
            style = appFixed(16f, FontWeight.ExtraBold),
            color = Palette.textPrimary,
            minFactor = 0.6f,
        )
    }
}

/** Dark "currently clocked in" hero with the QR CTA and a live timer while on shift. */
@Composable
fun AttendanceHeroCard(status: AttendanceStatus?, onScan: () -> Unit) {
    // A null status, or an active value that is not true, counts as off shift. This choice sets
    // the dot colour, the label and the button title.
    val onShift = status?.active == true
    val shape = RoundedCornerShape(24.dp)

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(Palette.inkGradient)
            .border(1.dp, Color.White.copy(alpha = 0.08f), shape)
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier
                    .size(8.dp)
                    .clip(CircleShape)
                    .background(if (onShift) Palette.liveGreen else Palette.silverDim),
            )
            Spacer(Modifier.width(8.dp))
            Text(
                if (onShift) "MESAİDESİN" else "MESAİ DIŞINDASIN",
                style = AppType.caption.copy(letterSpacing = 1.sp),
                color = Palette.silver,
                modifier = Modifier.weight(1f),
            )
            AppIcon(R.drawable.ic_clock, null, Palette.silverDim, 18.dp)
        }

        // The timer branch depends on current being non-null, not on onShift. A status with a
        // current shift therefore shows the live timer even if active is false.
        val shift = status?.current
        if (shift != null) {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Ticks once a second to drive the live timer.
                val now by produceState(initialValue = Instant.now(), shift.id) {
                    while (true) {
                        value = Instant.now()
                        delay(1_000)
                    }
                }
                Text(
                    Fmt.timer(shift.checkIn, now),
                    style = appFixed(40f, FontWeight.ExtraBold)
                        .copy(fontFeatureSettings = "tnum"),
                    color = Color.White,
                    maxLines = 1,
                )
                Text(
                    "Giriş ${Fmt.time(shift.checkIn)} • ${shift.storeName ?: "Mağaza"}",
                    style = AppType.footnote,
                    color = Palette.silver,
                )
            }
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    idleTitle(status),
                    style = appFixed(24f, FontWeight.ExtraBold),
                    color = Color.White,
                    maxLines = 2,
                )
                Text(idleSubtitle(status), style = AppType.footnote, color = Palette.silver)
            }
        }

        // Both states call the same onScan. Only the label tells whether the scan is meant as a
        // check-in or a check-out.
        AppButton(
            title = if (onShift) "Çıkış İçin QR Okut" else "Giriş İçin QR Okut",
            icon = R.drawable.ic_qr_code,
            kind = ButtonKind.OnDark,
            onClick = onScan,
        )
    }
}

/**
 * With no status the card gets a generic heading. With todayMinutes 90 it reads "Bugün" plus
 * Fmt.duration(90) plus "çalıştın". With 0 it says no shift has started.
 */
private fun idleTitle(status: AttendanceStatus?): String {
    if (status == null) return "Mesai durumu"
    return when {
        status.todayMinutes > 0 -> "Bugün ${Fmt.duration(status.todayMinutes)} çalıştın"
        else -> "Mesaiye başlamadın"
    }
}

private fun idleSubtitle(status: AttendanceStatus?): String {
    val last = status?.lastShift
    val out = last?.checkOut
    // The last check-out is shown only for a closed shift that was not auto-closed. An auto-closed
    // shift's check-out time was not scanned, so the scan prompt is shown instead.
    if (last != null && out != null && !last.autoClosed) {
        return "Son çıkış: ${Fmt.dayTitle(out)} ${Fmt.time(out)}"
    }
    return "Başlamak için mağazadaki QR kodu okut."
}

/**
 * Draws one history row in three parts: a date tile (day of month and short month of checkIn), the
 * time range with day and store, and a trailing badge or duration.
 */
@Composable
fun ShiftRow(shift: Shift) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Date block
        Column(
            modifier = Modifier
                .size(42.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(Palette.surfaceAlt),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            // The day number comes from Fmt.localDate(checkIn). The tile therefore shows the local
            // calendar day on which the shift started, even if the shift ended on the next day.
            Text(
                Fmt.localDate(shift.checkIn).dayOfMonth.toString(),
                style = appFixed(18f, FontWeight.ExtraBold),
                lineHeight = 20.sp,
                color = Palette.textPrimary,
            )
            Text(
                Fmt.monthShort(shift.checkIn),
                style = appFixed(10f, FontWeight.SemiBold),
                lineHeight = 11.sp,
                color = Palette.textTertiary,
            )
        }

        Spacer(Modifier.width(12.dp))

        // Time range, then day and store on one line.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(timeRange(shift), style = AppType.subhead, color = Palette.textPrimary)
            // Ellipsis with one line keeps a long store name from pushing the trailing badge off
            // the row.
            Text(
                "${Fmt.dayTitle(shift.checkIn)} • ${shift.storeName ?: "Mağaza"}",
                style = AppType.caption,
                color = Palette.textTertiary,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }

        Spacer(Modifier.width(6.dp))

        // Duration / status badge
        when {
            // The branches are checked in order, so an active shift shows "Mesaide" even if
            // autoClosed is also set. The duration column appears only for shifts that are neither
            // active nor auto-closed.
            shift.active -> StatusPill(
                "Mesaide",
                icon = R.drawable.ic_clock,
                tint = Palette.accent,
                background = Palette.accentSoft,
            )
            shift.autoClosed -> StatusPill(
                "Çıkış okutulmadı",
                icon = R.drawable.ic_triangle_alert,
                tint = Palette.warn,
                background = Palette.warnSoft,
            )
            else -> Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(Fmt.duration(shift.durationMinutes), style = AppType.subhead, color = Palette.textPrimary)
                // The "Düzenlendi" note appears only beside a duration. Active or auto-closed
                // shifts never show it, even when edited is true.
                if (shift.edited) {
                    Text(
                        "Düzenlendi",
                        style = appFixed(10f, FontWeight.SemiBold),
                        color = Palette.textTertiary,
                        textAlign = TextAlign.End,
                    )
                }
            }
        }
    }
}

/**
 * Uses the same order of checks as the row badge. An active shift gives "09:00 – devam ediyor", an
 * auto-closed one gives "09:00 – ?", a closed one gives "09:00 – 17:30", and a non-active shift
 * without a checkOut shows only the start time.
 */
private fun timeRange(shift: Shift): String {
    val start = Fmt.time(shift.checkIn)
    val out = shift.checkOut
    return when {
        shift.active -> "$start – devam ediyor"
        shift.autoClosed -> "$start – ?"
        out != null -> "$start – ${Fmt.time(out)}"
        else -> start
    }
}
