/*
 * Serializable read result; an absent ok decodes as true, unread as zero.
 */
package com.belnelix.app.core

import kotlinx.serialization.Serializable

@Serializable
data class ReadResponse(
    val ok: Boolean = true,
    val unread: Int = 0,
)
