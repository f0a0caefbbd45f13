/*
 * The serializable reply of GET /announcements: the list of announcements, empty when missing.
 */
package com.belnelix.app.core

import kotlinx.serialization.Serializable

@Serializable
data class AnnouncementList(
    val items: List<Announcement> = emptyList(),
)
