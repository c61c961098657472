package com.norletia.pro.home

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Home news auto-refresh logic over [HighlightItem] with epoch-ms timestamps.
 *
 * Merging a fresh fetch is idempotent — if the same window of news is fetched again, items are
 * deduped by URL so the visible list doesn't grow.
 */
object HomeRefresh {

    /** The news list's auto-refresh cadence (30 minutes). */
    const val INTERVAL_MS = 30 * 60_000L

    /** Check interval for whether a refresh is [due] (60 seconds). */
    const val TICK_MS = 60_000L

    /**
     * Whether the news list should auto-refresh again, given the epoch-ms of the last successful
     * fetch ([lastAt], `0L` = never fetched) and the current time ([now]).
     */
    fun due(lastAt: Long, now: Long): Boolean {
        if (lastAt <= 0L) return true
        // A clock set back makes the gap negative, so it is not due; a gap of exactly 30 minutes
        // is due.
        return now - lastAt >= INTERVAL_MS
    }

    private fun key(i: HighlightItem): String = i.url.trim().trimEnd('/').lowercase()

    /**
     * Merge a freshly-fetched list into the already-visible one: keep every existing URL,
     * deduped — any item in [fresh] whose URL isn't already visible is prepended, then capped at
     * [max]. A re-fetch of the same news adds nothing.
     */
    fun mergeHighlights(fresh: List<HighlightItem>, current: List<HighlightItem>, max: Int = 12): List<HighlightItem> {
        val seen = current.map(::key).toHashSet()
        // add returns false for a repeat, so duplicates within fresh are dropped too, keeping the
        // first one.
        val added = fresh.filter { seen.add(key(it)) }
        return (added + current).take(max)
    }

    /** The in-memory ceiling on the merged feed built by [prependFresh]. */
    const val NEWS_CAP = 400

    /**
     * Merge a freshly-fetched page on top of the visible list: fresh URLs not already visible are
     * prepended, newest-first, at most [maxNew] of them, and the result is capped at [NEWS_CAP].
     * Idempotent — a re-fetch of news already on screen adds nothing (URL dedupe).
     */
    fun prependFresh(
        fresh: List<HighlightItem>,
        current: List<HighlightItem>,
        maxNew: Int = 40,
    ): List<HighlightItem> {
        val seen = current.map(::key).toHashSet()
        // Deduping runs before the sort, so of two fresh copies the one fetched first survives.
        // The sort then lets the 40 newest through.
        val added = fresh.filter { seen.add(key(it)) }
            .sortedByDescending { it.publishedAt }
            .take(maxNew)
        // current is returned untouched, even if it already exceeds NEWS_CAP.
        if (added.isEmpty()) return current  // nothing new → stay idempotent (no churn)
        return (added + current).take(NEWS_CAP)
    }

    /**
     * Newspaper-style "Updated 9:12 AM" / "Updated yesterday 9:12 AM" / "Updated 27 Jul 9:12 AM"
     * line for when the Home news feed last refreshed. [at] = 0 (never) → "" so the caller can
     * skip rendering. Days are counted in the default timezone. [is24h] switches the clock to
     * 24-hour (HH:mm).
     */
    fun updatedLabel(at: Long, now: Long = System.currentTimeMillis(), is24h: Boolean = false, locale: Locale = Locale.getDefault()): String {
        if (at <= 0L) return ""
        val time = SimpleDateFormat(if (is24h) "HH:mm" else "h:mm a", locale)
        val tz = TimeZone.getDefault()
        // Shifting by that instant's own offset makes the division count local days, so 23:00 UTC
        // in a UTC+5:30 zone lands on the next day.
        val day = (at + tz.getOffset(at)) / 86_400_000L
        val today = (now + tz.getOffset(now)) / 86_400_000L
        val t = time.format(Date(at))
        return when (today - day) {
            0L -> "Updated $t"
            1L -> "Updated yesterday $t"
            else -> "Updated " + SimpleDateFormat("d MMM", locale).format(Date(at)) + " $t"
        }
    }
}
