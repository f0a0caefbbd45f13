/*
 * Holds one decoded response in which only user is required; every other field falls back to an
 * empty or zero default when its key is missing.
 */
package com.belnelix.app.core

import kotlinx.serialization.Serializable

@Serializable
data class HomeResponse(
    val user: User,
    val attendance: AttendanceStatus = AttendanceStatus(),
    val announcements: List<Announcement> = emptyList(),
    val unreadAnnouncements: Int = 0,
    val stock: StockInfo = StockInfo(),
    val stands: List<StandLabel> = emptyList(),
    val todayQueryCount: Int = 0,
    val recentQueries: List<QueryLog> = emptyList()
)
