package com.norletia.pro.nextgen

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Pure date/time formatting for the clock, with no Compose or android.*
 * dependency beyond java.text/java.util.
 */
object ClockFormat {

    /** "SUNDAY • 24 MAY" style (uppercased); "24 MAY 2026" when [withDay] is
     *  false. */
    fun date(ms: Long, withDay: Boolean, locale: Locale = Locale.getDefault()): String {
        val pat = if (withDay) "EEEE '•' d MMMM" else "d MMMM yyyy"
        // Uppercasing with the same locale keeps that locale's case rules, such as the Turkish
        // dotted i.
        return SimpleDateFormat(pat, locale).format(Date(ms)).uppercase(locale)
    }

    /** "HH:mm:ss" (24h) or "hh:mm:ss a" (12h). */
    fun time(ms: Long, h24: Boolean, locale: Locale = Locale.getDefault()): String {
        // hh is 01–12, so 13:05 shows as 01:05:00 with the marker.
        val pat = if (h24) "HH:mm:ss" else "hh:mm:ss a"
        return SimpleDateFormat(pat, locale).format(Date(ms))
    }
}
