/*
 * Pairs an optional family description with its list of variant products.
 */
package com.belnelix.app.core

data class VariantSheetData(
    val family: FamilyInfo?,
    val variants: List<Product>,
)
