package com.belnelix.app.core

import kotlinx.serialization.Serializable

/**
 * A store entry; only [id] and [name] are required when deserializing.
 */
@Serializable
data class StoreInfo(
    val id: Int,
    val name: String,
    val address: String? = null,
    /** Stock slot name; null when not set. */
    val stockSlot: String? = null,
)
