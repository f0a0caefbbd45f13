/*
 * The frame of every list screen: an optional top bar (back or a leading slot, the title, trailing
 * actions) above a LazyColumn with the screen padding, the given item spacing and room at the
 * bottom for the tab bar or the navigation bar. A large title sits on its own row under the bar; a
 * small one is centred in the bar. With onRefresh the list can be pulled to refresh through
 * refreshScreen.
 */
package com.belnelix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * Builds the start slot and the bottom inset, then stacks the optional bar over the list. The
 * default listState is remembered at this call site, so a caller that needs to keep or drive the
 * scroll position must pass its own. The content lambda is a LazyListScope builder, not a
 * composable. Bottom inset example: a 56.dp tab bar and a 24.dp navigation bar give maxOf(56, 24)
 * + 24 = 80.dp.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ScreenScaffold(
    title: String?,
    largeTitle: Boolean = true,
    showTopBar: Boolean = true,
    onBack: (() -> Unit)? = null,
    backLabel: String? = null,
    leading: (@Composable () -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = {},
    onRefresh: (suspend () -> Unit)? = null,
    spacing: Dp = 16.dp,
    listState: LazyListState = rememberLazyListState(),
    content: LazyListScope.() -> Unit,
) {
    // Back wins over the leading slot; both sit at the start of the bar.
    val start: (@Composable () -> Unit)? =
        if (onBack != null) ({ BackAction(backLabel, onBack) }) else leading
    // Inside the tabs the list clears the tab bar; elsewhere the navigation bar.
    val bottom = maxOf(LocalBottomBarHeight.current, navigationBarBottom()) + 24.dp

    // statusBarsPadding applies to the whole column, so both the bar and the list begin below the
    // status bar while the background still fills behind it.
    Column(Modifier.fillMaxSize().background(Palette.background).statusBarsPadding()) {
        if (showTopBar) {
            // In the large layout the start row is added only when there is a back action or a
            // leading slot, so the title row follows it directly.
            if (largeTitle) {
                if (start != null) {
                    Row(Modifier.fillMaxWidth().height(44.dp).padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                        start()
                    }
                }
                Row(
                    Modifier.fillMaxWidth().padding(start = Metrics.screenPadding, end = 16.dp, top = 8.dp, bottom = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A null title shows as empty text. weight(1f) gives the title the width the
                    // actions leave, so a long title ends in an ellipsis and the actions stay at
                    // the end.
                    Text(
                        title.orEmpty(),
                        Modifier.weight(1f),
                        color = Palette.textPrimary,
                        style = AppType.largeTitle,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    actions()
                }
            } else {
                // Equal weights on both sides keep the title centred.
                Row(
                    Modifier.fillMaxWidth().height(52.dp).padding(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // This Box is composed even when start is null, so the 1:2:1 weights stay
                    // balanced.
                    Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) { start?.invoke() }
                    if (title != null) {
                        // With fill = false the title takes only its text width, up to half the
                        // row. On a 328.dp inner width that is at most 164.dp, and each side gets
                        // 82.dp.
                        Text(
                            title,
                            Modifier.weight(2f, fill = false),
                            color = Palette.textPrimary,
                            style = AppType.headline,
                            textAlign = TextAlign.Center,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    // Handing actions over as the Row's content gives them the RowScope they are
                    // declared with, right-aligned in the end third.
                    Row(
                        Modifier.weight(1f),
                        horizontalArrangement = Arrangement.End,
                        verticalAlignment = Alignment.CenterVertically,
                        content = actions,
                    )
                }
            }
        }

        // The list is declared once as a composable lambda, so the same LazyColumn is placed
        // either bare or inside the refresh box.
        val list = @Composable {
            // imePadding shrinks the list while the keyboard is open. The bottom content padding
            // lets the last item scroll clear of the tab or navigation bar while rows still draw
            // behind it.
            LazyColumn(
                Modifier.fillMaxSize().imePadding(),
                state = listState,
                contentPadding = PaddingValues(
                    start = Metrics.screenPadding,
                    end = Metrics.screenPadding,
                    top = 8.dp,
                    bottom = bottom,
                ),
                verticalArrangement = Arrangement.spacedBy(spacing),
                content = content,
            )
        }
        // weight(1f) gives the list all the height left under the top bar, whether or not the bar
        // is shown.
        Box(Modifier.weight(1f)) {
            if (onRefresh == null) {
                list()
            } else {
                // The scope and the flag are only remembered when onRefresh is set. The flag
                // starts false, is read by the box through isRefreshing and is handed to
                // refreshScreen.
                val scope = rememberCoroutineScope()
                val refreshing = remember { mutableStateOf(false) }
                // The refresh runs in the composition's coroutine scope, which is cancelled when
                // the scaffold leaves the composition.
                PullToRefreshBox(
                    isRefreshing = refreshing.value,
                    onRefresh = { scope.launch { refreshScreen(onRefresh, refreshing) } },
                    modifier = Modifier.fillMaxSize(),
                ) { list() }
            }
        }
    }
}

/** Back chevron with an optional label, in the accent colour. */
@Composable
private fun BackAction(label: String?, onBack: () -> Unit) {
    // Padding comes after tappable in the chain, so it lies inside the area tappable wraps.
    Row(
        Modifier.tappable(onClick = onBack).padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ChevronMark(Palette.accent, pointsLeft = true, modifier = Modifier.size(width = 10.dp, height = 18.dp))
        // Without a label only the chevron is shown, with no spacer after it.
        if (label != null) {
            Spacer(Modifier.width(6.dp))
            Text(label, color = Palette.accent, style = AppType.body, maxLines = 1)
        }
    }
}
