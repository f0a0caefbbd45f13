/*
 * A serializable user record whose optional fields default to null or false, and which derives
 * display initials from the first and last names.
 */
package com.belnelix.app.core

import kotlinx.serialization.Serializable

@Serializable
data class User(
    val id: Int,
    val username: String,
    val firstName: String,
    val lastName: String,
    val fullName: String,
    val title: String? = null,
    val phone: String? = null,
    val store: StoreInfo? = null,
    val mustChangePassword: Boolean = false,
    val consentRequired: Boolean = false,
    val isDemo: Boolean = false,
    val createdAt: String? = null,
) {
    val initials: String
        get() {
            val f = firstName.firstOrNull()
            val l = lastName.firstOrNull()
            // Empty names are skipped, so firstName "ada" with an empty lastName gives "A"; when
            // both are empty the result is "?".
            return listOfNotNull(f, l).joinToString("").uppercase(TR)
                .ifEmpty { "?" }
        }
}
