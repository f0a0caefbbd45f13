/*
 * Serializable pair of query counts; either absent field decodes as zero.
 */
package com.belnelix.app.core

import kotlinx.serialization.Serializable

@Serializable
data class QuerySummary(
    val total: Int = 0,
    val today: Int = 0,
)
