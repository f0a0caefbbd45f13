/*
 * Serializable holder of Firebase app settings; only storageBucket is optional and defaults to
 * null.
 */
package com.belnelix.app.core

import kotlinx.serialization.Serializable

@Serializable
data class FirebaseConfig(
    val apiKey: String,
    val appId: String,
    val projectId: String,
    val senderId: String,
    val storageBucket: String? = null,
)
