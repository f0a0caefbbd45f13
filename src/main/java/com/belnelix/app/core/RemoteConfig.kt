/*
 * Describes remote configuration as nested serializable records for company, developer and legal
 * details. Fields with defaults may be absent from the input, but any other missing field makes
 * kotlinx.serialization decoding fail.
 */
package com.belnelix.app.core

import kotlinx.serialization.Serializable

@Serializable
data class RemoteConfig(
    val company: Company,
    val developer: Developer,
    val legal: Legal,
    val consentVersion: String = "",
    val android: AndroidInfo? = null
) {
    @Serializable
    data class Company(
        val name: String,
        val legalName: String,
        val address: String,
        val website: String,
        val email: String,
        val phone: String
    )

    @Serializable
    data class Developer(
        val name: String,
        val url: String
    )

    /**
     * Only accountDeletionUrl is optional here, and it decodes to null when absent.
     */
    @Serializable
    data class Legal(
        val privacyUrl: String,
        val termsUrl: String,
        val supportUrl: String,
        val accountDeletionUrl: String? = null
    )

}
