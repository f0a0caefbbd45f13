/*
 * Serializable stock record for one key; counts that are left out default to zero, and isMine
 * defaults to false.
 */
package com.belnelix.app.core

import kotlinx.serialization.Serializable

@Serializable
data class StandStock(
    val key: String,
    val label: String,
    val devir: Int = 0,
    val satilan: Int = 0,
    val kalan: Int = 0,
    val isMine: Boolean = false
)
