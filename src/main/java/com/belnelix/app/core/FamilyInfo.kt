package com.belnelix.app.core

import kotlinx.serialization.Serializable

/** Famille : nom, quantité totale et quantité en stock. */
@Serializable
data class FamilyInfo(
    val name: String,
    val total: Int = 0,
    val inStock: Int = 0,
)
