/*
 * Turns Instants, durations and numbers into Turkish display text, reading wall-clock values in
 * one shared zone. The date formatters are built once, bound to that zone, so callers pass
 * Instants directly, while relative, timer and greeting read the current clock themselves.
 */
package com.belnelix.app.core

import java.text.NumberFormat
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** Türkçe tarih/saat/para biçimlendirme (TRT). */
object Fmt {

    /**
     * Falls back to the device zone if the Istanbul zone id cannot be resolved, so setup never
     * throws here.
     */
    val zone: ZoneId = runCatching { ZoneId.of("Europe/Istanbul") }.getOrDefault(ZoneId.systemDefault())

    private fun formatter(pattern: String) =
        DateTimeFormatter.ofPattern(pattern, TR).withZone(zone)

    private val timeFmt = formatter("HH:mm")
    private val dayMonthFmt = formatter("d MMMM")
    private val dayMonthWeekdayFmt = formatter("d MMMM EEEE")
    private val shortDateTimeFmt = formatter("d MMM HH:mm")
    private val fullDateFmt = formatter("d MMMM yyyy")

    fun time(i: Instant): String = timeFmt.format(i)
    fun dayMonth(i: Instant): String = dayMonthFmt.format(i)
    fun shortDateTime(i: Instant): String = shortDateTimeFmt.format(i).replace(".", "")
    fun fullDate(i: Instant): String = fullDateFmt.format(i)

    fun localDate(i: Instant): LocalDate = i.atZone(zone).toLocalDate()
    fun today(): LocalDate = LocalDate.now(zone)

    /**
     * Compares calendar dates in zone, so any time yesterday reads Dün however few hours have
     * passed; older dates get day, month and weekday.
     */
    fun dayTitle(i: Instant): String {
        val d = localDate(i)
        val today = today()
        return when (d) {
            today -> "Bugün"
            today.minusDays(1) -> "Dün"
            else -> dayMonthWeekdayFmt.format(i)
        }
    }

    fun todayLong(): String = dayMonthWeekdayFmt.format(Instant.now())

    /**
     * Steps down through units with integer division; a future instant gives negative seconds and
     * returns az önce. Months count as 30 days, e.g. 45 days gives 1 ay.
     */
    fun relative(i: Instant): String {
        val sec = Duration.between(i, Instant.now()).seconds
        if (sec < 60) return "az önce"
        val m = sec / 60
        if (m < 60) return "$m dakika önce"
        val h = m / 60
        if (h < 24) return "$h saat önce"
        val d = h / 24
        if (d < 7) return "$d gün önce"
        if (d < 30) return "${d / 7} hafta önce"
        if (d < 365) return "${d / 30} ay önce"
        return "${d / 365} yıl önce"
    }

    fun duration(minutes: Int): String {
        // Negative input is clamped to 0; 135 gives 2 sa 15 dk, 120 gives 2 sa.
        val m = maxOf(0, minutes)
        if (m < 60) return "$m dk"
        val h = m / 60
        val r = m % 60
        return if (r == 0) "$h sa" else "$h sa $r dk"
    }

    fun timer(from: Instant, now: Instant = Instant.now()): String {
        // Clamped at zero; 3725 seconds renders 1:02:05, and under an hour only m:ss such as 4:07.
        val total = maxOf(0L, Duration.between(from, now).seconds)
        val h = total / 3600
        val m = (total % 3600) / 60
        val s = total % 60
        return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
    }

    /**
     * A getter, so each call builds a new NumberFormat instead of sharing one mutable instance; at
     * most two fraction digits.
     */
    private val numberFormat: NumberFormat
        get() = NumberFormat.getNumberInstance(TR).apply { maximumFractionDigits = 2 }

    fun number(value: Int): String = numberFormat.format(value)

    fun price(value: Double): String = "${numberFormat.format(value)} ₺"

    fun greeting(): String {
        val h = Instant.now().atZone(zone).hour
        return when {
            // Ranges cover hours 5 to 22; hours 23 through 4 fall to the night greeting.
            h in 5..11 -> "Günaydın"
            h in 12..17 -> "İyi günler"
            h in 18..22 -> "İyi akşamlar"
            else -> "İyi geceler"
        }
    }

    fun barcode(code: String): String {
        val prefix = "1000000"
        // Only 13-character codes starting with the prefix are split, e.g. 1000000123456 becomes
        // 1000000 123456; anything else is returned unchanged.
        if (code.length == prefix.length + AppConfig.BARCODE_SUFFIX_LENGTH && code.startsWith(prefix)) {
            return "$prefix ${code.substring(prefix.length)}"
        }
        return code
    }

    fun monthShort(i: Instant): String {
        val months = listOf("OCA", "ŞUB", "MAR", "NİS", "MAY", "HAZ", "TEM", "AĞU", "EYL", "EKİ", "KAS", "ARA")
        val idx = localDate(i).monthValue - 1
        return if (idx in months.indices) months[idx] else ""
    }
}
