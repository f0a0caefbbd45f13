/*
 * Variant pieces of the product results: VariantSummaryButton, the card under a manual lookup
 * that opens VariantsSheet; VariantsSheet itself; and VariantList, the family caption with one
 * ProductRow per variant, used on the product page and in the sheet. Opening a variant hands its
 * barcode to the caller.
 */
package com.belnelix.app.feature

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.belnelix.app.R
import com.belnelix.app.core.FamilyInfo
import com.belnelix.app.core.Product
import com.belnelix.app.core.VariantSheetData
import com.belnelix.app.ui.AppType
import com.belnelix.app.ui.CardList
import com.belnelix.app.ui.Chevron
import com.belnelix.app.ui.CloseAction
import com.belnelix.app.ui.IconTile
import com.belnelix.app.ui.LocalOverlays
import com.belnelix.app.ui.Palette
import com.belnelix.app.ui.ScreenScaffold
import com.belnelix.app.ui.SectionHeader
import com.belnelix.app.ui.card
import com.belnelix.app.ui.pressable
import com.belnelix.app.ui.rowClickable

/** "N varyant" kartı; dokununca varyant listesi açılır. */
@Composable
fun VariantSummaryButton(variants: List<Product>, onClick: () -> Unit) {
    Row(Modifier.pressable { onClick() }.card(padding = 14.dp), verticalAlignment = Alignment.CenterVertically) {
        IconTile(R.drawable.ic_package, size = 38.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text("${variants.size} varyant", color = Palette.textPrimary, style = AppType.subhead)
            Text(
                variants.map { it.variant ?: it.name }.joinToString(" · "),
                color = Palette.textSecondary,
                style = AppType.footnote,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Spacer(Modifier.width(8.dp))
        Chevron()
    }
}

/** Bir ürün ailesinin varyantları; bir varyant üstte kendi ürün sayfasında açılır. */
@Composable
fun VariantsSheet(data: VariantSheetData, onClose: () -> Unit) {
    val overlays = LocalOverlays.current
    ScreenScaffold(
        title = "Varyantlar",
        largeTitle = false,
        actions = { CloseAction(onClick = onClose) },
        spacing = 16.dp,
    ) {
        item("variants") {
            VariantList(data.family, data.variants) { barcode ->
                overlays.sheet { dismiss -> ProductLookupSheet(barcode, onClose = dismiss) }
            }
        }
    }
}

/** Ailenin adı ve sayıları, altında her varyant için bir satır. */
@Composable
fun VariantList(family: FamilyInfo?, variants: List<Product>, onOpenVariant: (String) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        SectionHeader(family?.name ?: "Varyantlar")
        if (family != null) {
            Text(
                "Toplam ${family.total} · Stokta ${family.inStock}",
                color = Palette.textTertiary,
                style = AppType.caption,
            )
        }
        CardList(variants) { product ->
            ProductRow(product, Modifier.rowClickable { onOpenVariant(product.barcode) })
        }
    }
}
