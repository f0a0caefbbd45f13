/*
 * Small shared helpers: the Turkish locale, conversion of the server's ISO-8601 time stamps to
 * Instant values, and comparison of dotted version names.
 */
package com.belnelix.app.core

import java.time.Instant
import java.time.OffsetDateTime
import java.util.Locale

/** Türkçe yerel ayar (tarih, sayı, büyük harf). */
val TR: Locale = Locale.forLanguageTag("tr-TR")

/**
 * Reads an ISO-8601 time stamp with a Z or a numeric offset, e.g. "2024-05-01T09:30:00Z" or
 * "2024-05-01T12:30:00+03:00". Throws on any other text.
 */
fun String.toInstant(): Instant = OffsetDateTime.parse(this).toInstant()

/** Like toInstant, but null for a null or unreadable time stamp. */
fun String?.toInstantOrNull(): Instant? = this?.let { runCatching { it.toInstant() }.getOrNull() }

/**
 * Compares dotted version names part by part as numbers; missing parts count as 0 and only the
 * leading digits of a part are read, so "1.10" > "1.9" and "1.2" == "1.2.0". Returns <0, 0 or >0.
 */
fun compareVersions(a: String, b: String): Int {
    val x = a.split(".").map { it.takeWhile(Char::isDigit).toIntOrNull() ?: 0 }
    val y = b.split(".").map { it.takeWhile(Char::isDigit).toIntOrNull() ?: 0 }
    for (i in 0 until maxOf(x.size, y.size)) {
        val c = x.getOrElse(i) { 0 }.compareTo(y.getOrElse(i) { 0 })
        if (c != 0) return c
    }
    return 0
}
