/*
 * One serializable announcement; its publishedAt time stamp is kept as a string and read back as
 * an Instant on every access, like QueryLog.createdInstant.
 */
package com.belnelix.app.core

import java.time.Instant
import kotlinx.serialization.Serializable

@Serializable
data class Announcement(
    val id: Int,
    val title: String,
    val body: String = "",
    val isRead: Boolean = false,
    val isImportant: Boolean = false,
    val personal: Boolean = false,
    val pinned: Boolean = false,
    val publishedAt: String,
) {
    val publishedInstant: Instant get() = publishedAt.toInstant()
}
