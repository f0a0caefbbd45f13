/*
 * Shortens a stand label to its first space-separated word, keeping at most seven characters.
 */
package com.belnelix.app.core

object StandNames {
    // "Güney Ekspres" → "Güney", "Aşağı Rıhtım" → "Aşağı"
    fun short(label: String): String =
        label.split(" ").firstOrNull()?.take(7) ?: label.take(7)
}
