/*
 * Serializable product record pairing a barcode and name with optional catalogue details,
 * per-stand stock entries and a totalKalan count.
 */
package com.belnelix.app.core

import kotlinx.serialization.Serializable

@Serializable
data class Product(
    val barcode: String,
    val name: String,
    val brand: String? = null,
    val type: String? = null,
    val model: String? = null,
    val price: Double? = null,
    val variant: String? = null,
    val baseName: String? = null,
    val stands: List<StandStock> = emptyList(),
    val totalKalan: Int = 0,
)
