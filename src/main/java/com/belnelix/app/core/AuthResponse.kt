/*
 * Pairs a token with its User; neither field has a default, so both are required.
 */
package com.belnelix.app.core

import kotlinx.serialization.Serializable

@Serializable
data class AuthResponse(
    val token: String,
    val user: User
)
