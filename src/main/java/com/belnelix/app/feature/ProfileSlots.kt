/*
 * Top-level composable lambdas, each built once and reusable wherever a content slot is expected:
 * two lazy-list items, three identical row chevrons, and two sheet bodies that take a dismiss
 * callback and pass it straight on.
 */
package com.belnelix.app.feature

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import com.belnelix.app.ui.AppType
import com.belnelix.app.ui.Chevron
import com.belnelix.app.ui.Palette

internal val profileCardItem: @Composable LazyItemScope.() -> Unit = {
    ProfileCard()
}

internal val changePasswordChevron: @Composable RowScope.() -> Unit = {
    Chevron()
}

/**
 * The host's dismiss callback reaches the sheet unwrapped, so any work the host attaches to
 * dismissal runs unchanged.
 */
internal val changePasswordSheetContent: @Composable (() -> Unit) -> Unit = { dismiss ->
    ChangePasswordSheet(dismiss)
}

internal val deleteAccountSheetContent: @Composable (() -> Unit) -> Unit = { dismiss ->
    DeleteAccountSheet(dismiss)
}

internal val deleteAccountChevron: @Composable RowScope.() -> Unit = {
    Chevron()
}

/**
 * Filling the item width lets the centred alignment take effect across the whole row; text
 * narrower than one line would otherwise size to itself and centring would change nothing.
 */
internal val fontLicenseNotice: @Composable LazyItemScope.() -> Unit = {
    Text(
        "Yazı tipleri: Manrope ve Michroma (SIL Open Font License 1.1). İkonlar: Lucide (ISC).",
        modifier = Modifier.fillMaxWidth(),
        style = AppType.caption,
        color = Palette.textTertiary,
        textAlign = TextAlign.Center,
    )
}

internal val aboutChevron: @Composable RowScope.() -> Unit = {
    Chevron()
}
