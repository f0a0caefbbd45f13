/*
 * Renders the announcements feature: a list screen, a card for each item and a detail sheet opened
 * from a card. AnnouncementsScreen reads a shared announcements model from a composition local. It
 * triggers model.load(graph.api) on entry, on pull-to-refresh and on retry, then chooses between
 * error, loading, empty and list states. Opening a card shows AnnouncementDetailSheet in an
 * overlay. When the sheet appears, it marks that one item read, first in the local model and then
 * through graph.home. The mark-all action follows the same order: local state first, then the home
 * call.
 */
package com.belnelix.app.feature

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnelix.app.R
import com.belnelix.app.core.Announcement
import com.belnelix.app.core.Fmt
import com.belnelix.app.ui.AppIcon
import com.belnelix.app.ui.AppType
import com.belnelix.app.ui.CloseAction
import com.belnelix.app.ui.ErrorStateView
import com.belnelix.app.ui.EmptyStateView
import com.belnelix.app.ui.IconTile
import com.belnelix.app.ui.Palette
import com.belnelix.app.ui.ScreenScaffold
import com.belnelix.app.ui.StatusPill
import com.belnelix.app.ui.TextAction
import com.belnelix.app.ui.card
import com.belnelix.app.ui.LocalOverlays
import com.belnelix.app.ui.pressable
import kotlinx.coroutines.launch

/**
 * Draws one announcement as a row: an icon tile, then a column with title, body, status pills and
 * relative publish time. Importance decides the icon, tint and background as one set, so an
 * important item is drawn red-toned everywhere at once. Read state decides the title style and
 * whether the unread dot appears.
 */
@Composable
fun AnnouncementCard(announcement: Announcement, modifier: Modifier = Modifier) {
    Row(modifier.card(padding = 14.dp)) {
        val icon = if (announcement.isImportant) R.drawable.ic_message_square_warning else R.drawable.ic_megaphone
        val tint = if (announcement.isImportant) Palette.bad else Palette.accent
        val background = if (announcement.isImportant) Palette.badSoft else Palette.accentSoft
        IconTile(icon, tint = tint, background = background, size = 40.dp)
        Spacer(modifier = Modifier.width(12.dp))
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            // The title takes weight 1f so the optional dot keeps its 9dp slot at the end, even
            // when the title wraps to two lines.
            Row {
                Text(
                    announcement.title,
                    modifier = Modifier.weight(1f),
                    color = Palette.textPrimary,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    style = if (announcement.isRead) AppType.subhead else AppType.bodyStrong,
                )
                if (!announcement.isRead) {
                    Spacer(modifier = Modifier.width(8.dp))
                    // Unread indicator dot
                    Box(
                        Modifier
                            .padding(top = 5.dp)
                            .size(9.dp)
                            .clip(CircleShape)
                            .background(Palette.accent),
                    )
                }
            }
            Text(
                announcement.body,
                color = Palette.textSecondary,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = AppType.footnote,
            )
            // The pills and the timestamp share a FlowRow, so on narrow widths they wrap onto new
            // lines instead of being clipped. Pills appear in a fixed order: important, personal,
            // pinned.
            FlowRow(
                modifier = Modifier.padding(top = 2.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                if (announcement.isImportant) {
                    StatusPill("Önemli", tint = Palette.bad, background = Palette.badSoft)
                }
                if (announcement.personal) {
                    StatusPill(
                        "Size özel",
                        icon = R.drawable.ic_user,
                        tint = Palette.accent,
                        background = Palette.accentSoft,
                    )
                }
                if (announcement.pinned) {
                    StatusPill("Sabit", icon = R.drawable.ic_pin)
                }
                // Centering the timestamp vertically keeps it level with pills that are taller
                // than caption text.
                Text(
                    Fmt.relative(announcement.publishedInstant),
                    modifier = Modifier.align(Alignment.CenterVertically),
                    color = Palette.textTertiary,
                    maxLines = 1,
                    style = AppType.caption,
                )
            }
        }
    }
}

@Composable
fun AnnouncementsScreen(onBack: () -> Unit) {
    val graph = LocalGraph.current
    val home = graph.home
    val model = LocalMainModels.current.announcements
    val overlays = LocalOverlays.current
    val scope = rememberCoroutineScope()

    // hasUnread is computed from the current items and decides whether the mark-all action is
    // shown at all.
    val hasUnread = model.items.any { !it.isRead }
    // The Unit key makes this load run once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { model.load(graph.api) }

    ScreenScaffold(
        title = "Duyurular",
        onBack = onBack,
        backLabel = "Geri",
        onRefresh = { model.load(graph.api) },
        spacing = 10.dp,
        actions = {
            if (hasUnread) {
                TextAction(
                    "Tümünü Oku",
                    style = AppType.subhead,
                ) {
                    // The local model is updated synchronously, so cards restyle at once, before
                    // the home call launched in the coroutine finishes.
                    model.setAllRead()
                    scope.launch { home.markAllRead() }
                }
            }
        },
    ) {
        val error = model.errorMessage
        // An error replaces the list only when there is nothing to show. With an error and 3
        // cached items, the 3 cards still render. The error check comes before hasLoaded, so a
        // failed first load shows the error view rather than a spinner.
        if (error != null && model.items.isEmpty()) {
            item {
                ErrorStateView(
                    message = error,
                    modifier = Modifier.card(padding = 8.dp),
                    onRetry = { scope.launch { model.load(graph.api) } },
                )
            }
        } else if (!model.hasLoaded) {
            // This branch is reached only while there is no error-with-empty-list and the model
            // has not yet finished a load.
            item { LoadingStateView() }
        } else if (model.items.isEmpty()) {
            item {
                EmptyStateView(
                    icon = R.drawable.ic_megaphone,
                    title = "Duyuru yok",
                    message = "Yönetici bir duyuru paylaştığında burada görünür.",
                    modifier = Modifier.padding(vertical = 42.dp),
                )
            }
        } else {
            // Keys are announcement ids, which must be unique within the list because lazy list
            // keys may not repeat. Stable keys keep each card's identity across reloads.
            items(model.items.size, key = { model.items[it].id }) { index ->
                val announcement = model.items[index]
                AnnouncementCard(
                    announcement = announcement,
                    modifier = Modifier.pressable {
                        // The sheet receives a lambda that launches home.load(force = true). The content
                        // gets the sheet's dismiss callback as onClose. The onRead callback flips
                        // only this announcement's read flag in the screen's model.
                        overlays.sheet({ scope.launch { home.load(force = true) } }) { dismiss ->
                            AnnouncementDetailSheet(
                                announcement = announcement,
                                onRead = { model.setRead(announcement.id) },
                                onClose = dismiss,
                            )
                        }
                    },
                )
            }
        }
    }
}

/**
 * Shows one announcement in full: pills with importance, personal tag and exact publish date, then
 * the large title, the selectable body, a divider and a line naming the sharing company. Merely
 * displaying the sheet marks the announcement read.
 */
@Composable
fun AnnouncementDetailSheet(
    announcement: Announcement,
    onRead: () -> Unit = {},
    onClose: () -> Unit,
) {
    val graph = LocalGraph.current
    // The company name comes from the session's remote config. When the config, company or name is
    // null, a fixed literal is used.
    val company = graph.session.remoteConfig?.company?.name ?: "Acme Telecom"

    // Keyed on the id, this effect runs when the sheet opens and again only if a different
    // announcement is passed in. onRead runs before the suspend markRead, so the list updates even
    // if that call is slow or fails.
    LaunchedEffect(announcement.id) {
        onRead()
        graph.home.markRead(announcement)
    }

    ScreenScaffold(
        title = "Duyuru",
        largeTitle = false,
        spacing = 16.dp,
        actions = { CloseAction(onClick = onClose) },
    ) {
        item {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                if (announcement.isImportant) {
                    StatusPill(
                        "Önemli",
                        icon = R.drawable.ic_circle_alert,
                        tint = Palette.bad,
                        background = Palette.badSoft,
                    )
                }
                if (announcement.personal) {
                    StatusPill(
                        "Size özel",
                        icon = R.drawable.ic_user,
                        tint = Palette.accent,
                        background = Palette.accentSoft,
                    )
                }
                // Unlike the card's relative time, the sheet shows an absolute short date-time in
                // a pill.
                StatusPill(Fmt.shortDateTime(announcement.publishedInstant), icon = R.drawable.ic_calendar)
            }
        }
        item {
            Text(announcement.title, color = Palette.textPrimary, style = AppType.largeTitle)
        }
        item {
            // SelectionContainer lets the user select and copy the body text; the title outside it
            // stays unselectable.
            SelectionContainer {
                Text(
                    announcement.body,
                    color = Palette.textPrimary,
                    style = AppType.body.copy(lineHeight = 22.sp),
                )
            }
        }
        item { SheetDivider() }
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                AppIcon(R.drawable.ic_building_2, tint = Palette.textTertiary, size = 13.dp)
                Spacer(modifier = Modifier.width(6.dp))
                Text(
                    "$company yönetimi tarafından paylaşıldı",
                    color = Palette.textTertiary,
                    style = AppType.caption,
                )
            }
        }
    }
}
