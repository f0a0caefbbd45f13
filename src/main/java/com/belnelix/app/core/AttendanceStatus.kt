/*
 * Holds an attendance snapshot: active flag, current and last Shift, and minute totals.
 */
package com.belnelix.app.core

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so absent values decode as idle and zero.
 */
@Serializable
data class AttendanceStatus(
    val active: Boolean = false,
    val current: Shift? = null,
    val lastShift: Shift? = null,
    val todayMinutes: Int = 0,
    val weekMinutes: Int = 0,
    val weekDays: Int = 0,
    val monthMinutes: Int = 0,
    val serverTime: String? = null
)
