/*
 * Two small pieces of the announcements screens, each standing on its ui counterpart: the loading
 * placeholder of the list and the divider of the detail sheet.
 */
package com.belnelix.app.feature

import androidx.compose.runtime.Composable

import com.belnelix.app.ui.HairlineDivider
import com.belnelix.app.ui.LoadingBlock

/** Duyurular yüklenirken gösterilir. */
@Composable
fun LoadingStateView() {
    LoadingBlock()
}

/** Duyuru ayrıntısında gövde ile alt bilgi arasındaki ince çizgi. */
@Composable
fun SheetDivider() {
    HairlineDivider()
}
