/*
 * Holds one work shift as a serializable record whose time stamps are kept as strings and
 * converted to Instant values anew on every property read.
 */
package com.belnelix.app.core

import java.time.Instant
import kotlinx.serialization.Serializable

@Serializable
data class Shift(
    val id: Int,
    val storeId: Int? = null,
    val storeName: String? = null,
    val checkInAt: String,
    val checkOutAt: String? = null,
    val durationMinutes: Int = 0,
    val active: Boolean = false,
    val autoClosed: Boolean = false,
    val edited: Boolean = false,
    val note: String? = null,
) {
    val checkIn: Instant get() = checkInAt.toInstant()
    /**
     * Goes through the OrNull conversion because checkOutAt is nullable, unlike checkInAt.
     */
    val checkOut: Instant? get() = checkOutAt.toInstantOrNull()
}
