/*
 * Holds one logged lookup, with its outcome, result count, product and before/after remaining
 * counts, and reads its stored timestamp string back as an Instant.
 */
package com.belnelix.app.core

import java.time.Instant
import kotlinx.serialization.Serializable

@Serializable
data class QueryLog(
    val id: Int,
    val type: String,
    val method: String,
    val barcode: String? = null,
    val query: String? = null, // Arama sorgusu
    val found: Boolean = false,
    val resultCount: Int? = null,  // Bulunan sonuç sayısı
    val productName: String? = null,
    val eskiKalan: Int? = null,
    val yeniKalan: Int? = null,
    val createdAt: String
) {
    /**
     * Recomputed from createdAt on every read; nothing is cached.
     */
    val createdInstant: Instant get() = createdAt.toInstant()
    /**
     * Exact match only, so "Search" gives false.
     */
    val isSearch: Boolean get() = type == "search"
}
