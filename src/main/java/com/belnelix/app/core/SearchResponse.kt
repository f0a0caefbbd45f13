/*
 * The serializable reply of GET /stock/search: the matching products and their total count.
 */
package com.belnelix.app.core

import kotlinx.serialization.Serializable

@Serializable
data class SearchResponse(
    val items: List<Product> = emptyList(),
    val total: Int = 0,
)
