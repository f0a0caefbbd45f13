/*
 * The serializable reply of POST /attendance/scan: the new attendance status, whether the scan
 * checked in or out, the title and message to show, and the shift it opened or closed.
 */
package com.belnelix.app.core

import kotlinx.serialization.Serializable

@Serializable
data class ScanResult(
    val status: AttendanceStatus = AttendanceStatus(),
    val isCheckIn: Boolean,
    val title: String,
    val message: String,
    val shift: Shift,
)
