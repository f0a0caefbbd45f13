/*
 * Serializable wrapper for a JSON body that holds a single user object.
 */
package com.belnelix.app.core

import kotlinx.serialization.Serializable

@Serializable
data class UserResponse(
    val user: User,
)
