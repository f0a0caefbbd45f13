/*
 * Builds the app's main shell: a five-tab screen with a custom bottom tab bar, plus a reusable
 * root/detail stack that the Home and Profile tabs use. MainScaffold reads the router, home and
 * push objects from LocalGraph, starts the home load and reacts to announcement taps from push. It
 * provides MainModels and the bar height to everything below it, then draws the selected tab with
 * the TabBar over it. All navigation is plain state on the router: `tab` picks the tab, and
 * `showAnnouncements` and `showAbout` decide whether PushStack shows its detail screen.
 */
package com.belnelix.app.feature

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp

import com.belnelix.app.R
import com.belnelix.app.core.AppRouter
import com.belnelix.app.ui.AppIcon
import com.belnelix.app.ui.HairlineDivider
import com.belnelix.app.ui.LocalBottomBarHeight
import com.belnelix.app.ui.Palette
import com.belnelix.app.ui.appFixed
import com.belnelix.app.ui.navigationBarBottom
import com.belnelix.app.ui.tappable

/**
 * There is no default value, so reading this local outside MainScaffold's provider throws through
 * error().
 */
val LocalMainModels = staticCompositionLocalOf<MainModels> {
    error("MainModels yok")
}

/** 5 sekmeli ana iskelet ve alt sekme çubuğu. */
@Composable
fun MainScaffold() {
    val graph = LocalGraph.current
    val router = graph.router
    val home = graph.home
    val push = graph.push
    // remember keeps a single MainModels for the whole life of this composition, so every tab
    // reads the same instance and switching tabs does not reset it.
    val models = remember { MainModels() }
    val saveableStateHolder = rememberSaveableStateHolder()
    // Alt çubuğun toplam yüksekliği: 50dp + sistem gezinme çubuğu payı.
    val navBottom = navigationBarBottom()
    // With a 24dp navigation bar inset this gives 74dp. Tab content receives it through
    // LocalBottomBarHeight.
    val barHeight = 50.dp + navBottom

    // The Unit key runs the first load once, when the scaffold enters composition, and not on
    // later recompositions.
    LaunchedEffect(Unit) { home.load() }
    // Push'taki duyuru dokunuşu: duyurular ekranını aç ve ana sayfayı zorla yeniden yükle.
    LaunchedEffect(push.announcementTapCount) {
        // The effect restarts whenever the count changes. The `> 0` check skips the starting
        // value, so announcements open only after a real tap has changed the count.
        if (push.announcementTapCount > 0) {
            router.openAnnouncements()
            home.load(force = true)
        }
    }
    // Ana sekme dışında sistem geri tuşu Ana Sayfa'ya döner.
    BackHandler(enabled = router.tab != AppRouter.Tab.Home) {
        router.tab = AppRouter.Tab.Home
    }

    // Both locals wrap the whole Box, so tab content and the TabBar read the same values.
    CompositionLocalProvider(LocalMainModels provides models, LocalBottomBarHeight provides barHeight) {
        Box(Modifier.fillMaxSize().background(Palette.background)) {
            // Her sekmenin rememberSaveable durumu sekme adıyla ayrı tutulur.
            saveableStateHolder.SaveableStateProvider(router.tab.name) {
                // The exhaustive `when` means any new Tab constant needs a branch here and an
                // entry in `tabs`.
                when (router.tab) {
                    AppRouter.Tab.Home -> HomeTab()
                    AppRouter.Tab.Stock -> StockScreen()
                    AppRouter.Tab.Attendance -> AttendanceScreen()
                    AppRouter.Tab.History -> HistoryScreen()
                    AppRouter.Tab.Profile -> ProfileTab()
                }
            }
            // The bar is drawn after the content in the Box, so it sits on top of it at the bottom
            // edge.
            TabBar(
                selected = router.tab,
                badge = home.unread,
                modifier = Modifier.align(Alignment.BottomCenter),
                onSelect = { tab ->
                    if (tab == router.tab) {
                        // Aynı sekmeye tekrar dokunuldu → o sekmenin kök ekranına dön
                        if (tab == AppRouter.Tab.Home) router.showAnnouncements = false
                        // Stock, Attendance and History have no pushed screen here, so reselecting
                        // them only reassigns the same tab.
                        if (tab == AppRouter.Tab.Profile) router.showAbout = false
                    }
                    router.tab = tab
                }
            )
        }
    }
}

/**
 * List order sets the left-to-right order of the tabs in the bar.
 */
private val tabs = listOf(
    TabItem(AppRouter.Tab.Home, "Ana Sayfa", R.drawable.ic_house),
    TabItem(AppRouter.Tab.Stock, "Stok", R.drawable.ic_scan_barcode),
    TabItem(AppRouter.Tab.Attendance, "Mesai", R.drawable.ic_clock),
    TabItem(AppRouter.Tab.History, "Geçmiş", R.drawable.ic_history),
    TabItem(AppRouter.Tab.Profile, "Profil", R.drawable.ic_user)
)

/**
 * Özel alt sekme çubuğu: ince ayırıcı, sabit yükseklikte sekme satırı ve altta
 * sistem gezinme çubuğu kadar boşluk. Seçili sekme `accent`, diğerleri `textTertiary`
 * renginde; Ana sekmede okunmamış sayısı rozet olarak gösterilir.
 */
@Composable
private fun TabBar(
    selected: AppRouter.Tab,
    badge: Int,
    modifier: Modifier = Modifier,
    onSelect: (AppRouter.Tab) -> Unit
) {
    Column(
        modifier = modifier.fillMaxWidth().background(Palette.surface),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        HairlineDivider()
        // Sekme satırının iç yüksekliği sabit 49dp.
        Row(
            modifier = Modifier.fillMaxWidth().height(49.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Each item has weight 1f, so the five tabs split the width equally.
            tabs.forEach { item ->
                val color = if (item.tab == selected) Palette.accent else Palette.textTertiary
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxSize()
                        .tappable { onSelect(item.tab) }
                        .padding(top = 6.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Box {
                        AppIcon(item.icon, contentDescription = item.title, tint = color, size = 24.dp)
                        // The badge shows only on Home and only for a positive count. A count of
                        // zero hides it.
                        if (item.tab == AppRouter.Tab.Home && badge > 0) {
                            // The offset moves the badge past the icon's top-right corner. The
                            // 18dp minimum size keeps a single digit circular, and the horizontal
                            // padding widens it into a pill for longer text.
                            Box(
                                Modifier.align(Alignment.TopEnd)
                                    .offset(x = 10.dp, y = (-5).dp)
                                    .heightIn(min = 18.dp)
                                    .widthIn(min = 18.dp)
                                    .clip(CircleShape)
                                    .background(Color(0xFFFF3B30))
                                    .padding(horizontal = 5.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                // Counts are capped for display: 7 shows "7" and 150 shows "99+".
                                Text(if (badge > 99) "99+" else "$badge", color = Color.White, style = appFixed(11f, FontWeight.Bold))
                            }
                        }
                    }
                    // The label is limited to one line so that every tab keeps the same layout
                    // inside the fixed 49dp row.
                    Text(
                        item.title,
                        color = color,
                        style = appFixed(10.5f, FontWeight.Medium),
                        maxLines = 1,
                        modifier = Modifier.padding(top = 2.dp)
                    )
                }
            }
        }
        // Sistem gezinme çubuğu kadar alt boşluk.
        Spacer(Modifier.height(navigationBarBottom()))
    }
}

/**
 * NavigationStack karşılığı: kök içerik + üstteki itilmiş ekran; itilen ekran sağdan
 * kayarak gelir, geri tuşu onPop'u çağırır.
 */
@Composable
fun PushStack(pushed: Boolean, onPop: () -> Unit, root: @Composable () -> Unit, detail: @Composable () -> Unit) {
    // Kök ve detay durumları ayrı anahtarlarla saklanır.
    val saveable = rememberSaveableStateHolder()
    // This handler is enabled only while the detail screen is shown. When only the root is shown,
    // back presses pass to outer handlers such as MainScaffold's.
    BackHandler(enabled = pushed, onBack = onPop)
    // On push, the detail slides in from a full width to the right while the root drifts a third
    // of its width to the left. On pop, the movement is reversed. For a width of 360px, the detail
    // starts at 360 and the root ends at -120.
    AnimatedContent(
        targetState = pushed,
        transitionSpec = {
            val spec = tween<IntOffset>(durationMillis = 320, easing = FastOutSlowInEasing)
            if (targetState) slideInHorizontally(spec) { it } togetherWith slideOutHorizontally(spec) { -it / 3 }
            else slideInHorizontally(spec) { -it / 3 } togetherWith slideOutHorizontally(spec) { it }
        },
        label = "push"
    ) { isPushed -> saveable.SaveableStateProvider(if (isPushed) "detail" else "root") {
        // The separate "root" and "detail" keys keep the root's saved state, such as scroll
        // position, while the detail is on top. During the transition both sides are composed at
        // once.
        if (isPushed) detail() else root()
    } }
}

/** Ana sekme: kök ekran ve üstüne itilen duyurular ekranı. */
@Composable
private fun HomeTab() {
    val router = LocalGraph.current.router
    // Closing announcements always means clearing `showAnnouncements`, whether it comes from the
    // system back, the screen's own close callback or reselecting the Home tab.
    PushStack(
        pushed = router.showAnnouncements,
        onPop = { router.showAnnouncements = false },
        root = { HomeScreen() },
        detail = { AnnouncementsScreen { router.showAnnouncements = false } }
    )
}

/** Profil sekmesi: kök ekran ve üstüne itilen Hakkında ekranı. */
@Composable
private fun ProfileTab() {
    val router = LocalGraph.current.router
    // Works the same way as HomeTab, with About pushed over the profile and `showAbout` as the
    // only switch between them.
    PushStack(
        pushed = router.showAbout,
        onPop = { router.showAbout = false },
        root = { EmployeeProfileScreen() },
        detail = { AboutScreen { router.showAbout = false } }
    )
}
