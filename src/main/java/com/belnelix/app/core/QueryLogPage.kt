/*
 * Serializable page of query logs; missing fields decode to empty defaults.
 */
package com.belnelix.app.core

import kotlinx.serialization.Serializable

@Serializable
data class QueryLogPage(
    val items: List<QueryLog> = emptyList(),
    val nextBefore: Int? = null,
    val summary: QuerySummary = QuerySummary(),
)
