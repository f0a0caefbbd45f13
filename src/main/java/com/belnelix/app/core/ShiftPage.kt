/*
 * One serializable page of Shift items; items default to empty and nextBefore to null.
 */
package com.belnelix.app.core

import kotlinx.serialization.Serializable

@Serializable
data class ShiftPage(
    val items: List<Shift> = emptyList(),
    val nextBefore: Int? = null,
)
