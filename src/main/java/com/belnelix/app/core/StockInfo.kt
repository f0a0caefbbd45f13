/*
 * Serializable stock summary; any field left out decodes as null, or as zero for productCount.
 */
package com.belnelix.app.core

import kotlinx.serialization.Serializable

@Serializable
data class StockInfo(
    val updatedAt: String? = null,
    val productCount: Int = 0,
    val fileName: String? = null
)
