/*
 * Builds the home tab as a scrollable list of keyed items inside ScreenScaffold. HomeScreen takes
 * session, home data, router and push state from LocalGraph and starts one home load when it first
 * appears. The private composables below draw the header, quick actions and notification prompt,
 * and UpdateCard is public. Taps do not navigate directly: they set router fields or open bottom
 * sheets through overlays.sheet, whose dismiss callback is passed into each sheet. Pull-to-refresh
 * reloads the home data, the user and the remote config.
 */
package com.belnelix.app.feature

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.belnelix.app.R
import com.belnelix.app.core.AppRelease
import com.belnelix.app.core.AppRouter
import com.belnelix.app.core.Fmt
import com.belnelix.app.core.Prefs
import com.belnelix.app.core.PushManager
import com.belnelix.app.core.toInstantOrNull
import com.belnelix.app.ui.AppIcon
import com.belnelix.app.ui.AppButton
import com.belnelix.app.ui.AppType
import com.belnelix.app.ui.AvatarView
import com.belnelix.app.ui.ButtonKind
import com.belnelix.app.ui.CardList
import com.belnelix.app.ui.ErrorStateView
import com.belnelix.app.ui.EmptyStateView
import com.belnelix.app.ui.IconTile
import com.belnelix.app.ui.LoadingBlock
import com.belnelix.app.ui.LocalOverlays
import com.belnelix.app.ui.Palette
import com.belnelix.app.ui.ScreenScaffold
import com.belnelix.app.ui.SectionHeader
import com.belnelix.app.ui.StatusPill
import com.belnelix.app.ui.card
import com.belnelix.app.ui.openExternal
import com.belnelix.app.ui.pressable
import com.belnelix.app.ui.rowClickable

import kotlinx.coroutines.launch

// -- Anasayfa ----------------------------------------------------------------

@Composable
fun HomeScreen() {
    // Every value below comes from the shared graph, so anything this screen changes on router or
    // Prefs is seen by the rest of the app.
    val graph = LocalGraph.current
    val session = graph.session
    val home = graph.home
    val router = graph.router
    val push = graph.push
    val overlays = LocalOverlays.current
    val scope = rememberCoroutineScope()
    // Seeded from Prefs only once by remember, so later changes to Prefs made elsewhere are not
    // picked up until the screen leaves and re-enters composition.
    var pushPromptDismissed by remember { mutableStateOf(Prefs.pushPromptDismissed) }
    // Recomputed on every recomposition, so the prompt disappears as soon as the push status
    // leaves NotDetermined or the local flag flips.
    val showPushPrompt =
        push.status == PushManager.Status.NotDetermined && !pushPromptDismissed

    // The Unit key runs this once per entry into composition, using load's default argument, while
    // pull-to-refresh passes true instead.
    LaunchedEffect(Unit) { home.load() }

    // The three refresh calls run one after another in the order written; each suspends until it
    // has finished before the next starts.
    ScreenScaffold(
        title = null,
        largeTitle = false,
        onRefresh = {
            home.load(true)
            session.refreshUser()
            session.loadRemoteConfig(true)
        },
        spacing = 22.dp,
        showTopBar = false,
    ) {
        // The header is added before the error check, so it stays visible even when the rest of
        // the screen is replaced by the error view.
        item(key = "header") { HomeHeader() }

        val data = home.data
        val error = home.errorMessage
        // The error view takes over only when there is no data at all. If earlier data exists, a
        // new errorMessage is ignored and the old content stays on screen.
        if (data == null && error != null) {
            item(key = "error") {
                // Retry runs home.load() in the screen's coroutine scope, so it is cancelled if
                // the screen leaves composition.
                ErrorStateView(
                    error,
                    Modifier.card(padding = 8.dp),
                ) { scope.launch { home.load() } }
            }
        } else {
            // The attendance card reads home.attendance on its own, apart from data, and a tap
            // opens the attendance scan.
            item(key = "hero") {
                AttendanceHeroCard(home.attendance) { router.openAttendanceScan() }
            }
            // Quick actions do not depend on loaded data, so they appear even while data is still
            // null.
            item(key = "quick") { QuickActions() }
            // Uygulama güncellemesi — yalnız sürüm kontrolü yeni sürüm bildirdiyse.
            session.availableUpdate?.let { release ->
                item(key = "update") { UpdateCard(release, session.downloadPageUrl) }
            }
            if (showPushPrompt) {
                item(key = "push") {
                    PushPrompt(
                        onDismiss = {
                            pushPromptDismissed = true
                            Prefs.pushPromptDismissed = true
                        },
                        onEnable = {
                            scope.launch {
                                // The flag is set only after requestAuthorization returns and only
                                // in memory, never in Prefs. On a later launch the prompt shows
                                // again unless push.status is no longer NotDetermined.
                                push.requestAuthorization()
                                pushPromptDismissed = true
                            }
                        },
                    )
                }
            }
            // The announcements section is always added. Its own contents switch between loading,
            // empty and list.
            item(key = "announcements") {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    SectionHeader("Duyurular", actionLabel = "Tümü") { router.showAnnouncements = true }
                    when {
                        // An empty list means "still loading" while home.data is null and "nothing
                        // published" once data has arrived.
                        home.announcements.isEmpty() -> {
                            if (home.data == null) LoadingBlock()
                            else EmptyStateView(
                                icon = R.drawable.ic_megaphone,
                                title = "Yeni duyuru yok",
                                message = "Yönetici bir duyuru paylaştığında burada görünür.",
                                modifier = Modifier.card(padding = 4.dp),
                            )
                        }
                        else -> Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                            // At most three announcements are shown here. Each tap opens a detail
                            // sheet, and the sheet closes through the dismiss callback that
                            // overlays provides.
                            home.announcements.take(3).forEach { announcement ->
                                AnnouncementCard(
                                    announcement,
                                    Modifier.pressable { overlays.sheet { dismiss -> AnnouncementDetailSheet(announcement, onClose = dismiss) } },
                                )
                            }
                        }
                    }
                }
            }

            // When data is null the list is empty, so the whole section is skipped and no header
            // appears.
            val recent = data?.recentQueries ?: emptyList()
            if (recent.isNotEmpty()) {
                item(key = "recent") {
                    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        SectionHeader("Son sorguların", actionLabel = "Geçmiş") { router.tab = AppRouter.Tab.History }
                        // At most four entries are shown. Tapping an entry whose barcode is null
                        // does nothing.
                        CardList(recent.take(4)) { log ->
                            QueryLogRow(
                                log,
                                Modifier.rowClickable {
                                    log.barcode?.let { bc ->
                                        overlays.sheet { dismiss -> ProductLookupSheet(barcode = bc, onClose = dismiss) }
                                    }
                                },
                                labels = home.standShortLabels,
                            )
                        }
                    }
                }
            }

            // The footer needs data.stock, so it is only added once data has loaded.
            if (data != null) {
                item(key = "footer") {
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        StockUpdatedLabel(data.stock)
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            AppIcon(R.drawable.ic_package, tint = Palette.textTertiary, size = 13.dp)
                            Spacer(Modifier.width(6.dp))
                            // For example, with productCount 1200 and todayQueryCount 5 this reads
                            // the Fmt.number form of 1200, then "ürün kayıtlı • bugün 5 sorgu
                            // yaptın".
                            Text(
                                "${Fmt.number(data.stock.productCount)} ürün kayıtlı • bugün ${data.todayQueryCount} sorgu yaptın",
                                color = Palette.textTertiary,
                                style = AppType.caption,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Shows the date, a greeting with the user's first name, the store pill and an avatar that opens
 * the Profile tab.
 */
@Composable
private fun HomeHeader() {
    val graph = LocalGraph.current
    // The user may be null, which gives a blank name after the greeting, a "?" avatar and no store
    // pill.
    val user = graph.session.user
    Row(
        Modifier.fillMaxWidth().padding(top = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(Fmt.todayLong(), color = Palette.textTertiary, style = AppType.caption)
            // The ", " separator is always added, so without a first name the greeting ends in a
            // comma and a space.
            Text(
                "${Fmt.greeting()}, ${user?.firstName ?: ""}",
                color = Palette.textPrimary,
                style = AppType.title,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // The store pill is added only when both the user and the user's store are present.
            user?.store?.let { s ->
                StatusPill(s.name, icon = R.drawable.ic_building_2, modifier = Modifier.padding(top = 2.dp))
            }
        }
        Spacer(Modifier.width(14.dp))
        // The avatar is the only tappable part of the header.
        AvatarView(
            user?.initials ?: "?",
            Modifier.pressable { graph.router.tab = AppRouter.Tab.Profile },
            size = 50.dp,
        )
    }
}

@Composable
private fun QuickActions() {
    val router = LocalGraph.current.router
    // Each button gets weight 1f, so the three share the row equally whatever their label length.
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // Scan and manual entry go through openStock with an action, while search only switches to
        // the Stock tab.
        QuickAction(R.drawable.ic_scan_barcode, "Tara", Modifier.weight(1f)) {
            router.openStock(AppRouter.StockAction.Scan)
        }
        QuickAction(R.drawable.ic_keyboard, "Barkod Yaz", Modifier.weight(1f)) {
            router.openStock(AppRouter.StockAction.Manual)
        }
        QuickAction(R.drawable.ic_search, "Ürün Ara", Modifier.weight(1f)) {
            router.tab = AppRouter.Tab.Stock
        }
    }
}

@Composable
private fun QuickAction(icon: Int, title: String, modifier: Modifier, onClick: () -> Unit) {
    // pressable comes before card in the chain, so the padded card area is the touch target, and
    // the caller's weight comes first of all.
    Column(
        modifier = modifier.pressable(onClick = onClick).card(padding = 14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        IconTile(icon, size = 44.dp)
        Text(
            title,
            color = Palette.textPrimary,
            style = AppType.subhead,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Shows an info row and two buttons. This composable holds no state; the caller decides what
 * dismiss and enable do.
 */
@Composable
private fun PushPrompt(onDismiss: () -> Unit, onEnable: () -> Unit) {
    Column(
        Modifier.card(padding = 14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.Top) {
            IconTile(R.drawable.ic_bell_ring, size = 40.dp)
            Spacer(Modifier.width(12.dp))
            Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text("Duyuruları kaçırmayın", color = Palette.textPrimary, style = AppType.subhead)
                Text(
                    "Yeni duyurular ve mesai giriş-çıkış onayları için bildirimleri açabilirsiniz. Bu tamamen isteğe bağlıdır.",
                    color = Palette.textSecondary,
                    style = AppType.footnote,
                )
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // pressable is applied before clip and background, and clip comes before background so
            // the fill takes the rounded shape.
            Text(
                "Şimdi Değil",
                Modifier
                    .weight(1f)
                    .pressable(onClick = onDismiss)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Palette.surfaceAlt)
                    .padding(vertical = 11.dp),
                color = Palette.textSecondary,
                style = AppType.subhead,
                textAlign = TextAlign.Center,
            )
            // This button mirrors the one above with accent colours, so both buttons keep the same
            // height and width.
            Text(
                "Bildirimleri Aç",
                Modifier
                    .weight(1f)
                    .pressable(onClick = onEnable)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Palette.accent)
                    .padding(vertical = 11.dp),
                color = Palette.onAccent,
                style = AppType.subhead,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * Uygulama güncelleme kartı. Sürümün kendi indirme bağlantısı yoksa [downloadPageUrl] açılır.
 */
@Composable
fun UpdateCard(release: AppRelease, downloadPageUrl: String, modifier: Modifier = Modifier) {
    // The context is captured here during composition because openExternal needs it inside the
    // click lambda, which is not a composable scope.
    val context = LocalContext.current
    Column(
        modifier.card(padding = 14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.Top) {
            IconTile(
                icon = R.drawable.ic_circle_arrow_up,
                tint = Palette.good,
                background = Palette.goodSoft,
                size = 40.dp,
            )
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(
                    "Yeni sürüm hazır · ${release.versionName}",
                    color = Palette.textPrimary,
                    style = AppType.subhead,
                )
                // The date is added only when createdAt parses as an instant, and it appears only
                // in the fallback text. For example, if the notes are "Hata düzeltmeleri", they
                // are shown without a date.
                val date = release.createdAt.toInstantOrNull()?.let { " · ${Fmt.dayMonth(it)}" } ?: ""
                Text(
                    release.notes?.takeIf { it.isNotBlank() }
                        ?: "Uygulamanın yeni sürümünü indirip kurun; verileriniz ve oturumunuz korunur.$date",
                    color = Palette.textSecondary,
                    style = AppType.footnote,
                    maxLines = 4,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // Tapping opens the release's own downloadUrl, or downloadPageUrl when that is null.
        AppButton(
            title = "Güncellemeyi İndir",
            icon = R.drawable.ic_download,
            kind = ButtonKind.Secondary,
            onClick = { openExternal(context, release.downloadUrl ?: downloadPageUrl) },
        )
    }
}
