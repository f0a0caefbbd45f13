/*
 * The serializable reply of GET /stock/lookup: whether the barcode was found, the barcode echoed
 * back, the product with its variants and family, and the stock summary. variantSheet is derived
 * from variants and family, so it is not part of the JSON.
 */
package com.belnelix.app.core

import kotlinx.serialization.Serializable

@Serializable
data class LookupResponse(
    val found: Boolean = false,
    val barcode: String,
    val product: Product? = null,
    val variants: List<Product>? = null,
    val family: FamilyInfo? = null,
    val stock: StockInfo? = null,
) {
    /**
     * Null when there are no variants; recomputed on every read.
     */
    val variantSheet: VariantSheetData?
        get() = variants?.takeIf { it.isNotEmpty() }?.let { VariantSheetData(family, it) }
}
