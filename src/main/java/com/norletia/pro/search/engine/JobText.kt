/*
 * Turns scraped job text into structured fields. Free-text dates become UTC epoch millis for the
 * last second of the matched day, and labelled phrases yield a deadline, an interview date and an
 * age range. extras merges these with company, location and type data into a string map for a job
 * card, preferring a supplied deadline over one found in the description. matchesQuery filters
 * results by looking for the query's terms in the joined fields, allowing one missing term when
 * there are more than two.
 */
package com.norletia.pro.search.engine

import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/** Shared parsing used by the job providers: loose deadline/date parsing, text matching. */
object JobText {
    private val MONTHS = mapOf(
        "jan" to 1, "feb" to 2, "mar" to 3, "apr" to 4, "may" to 5, "jun" to 6,
        "jul" to 7, "aug" to 8, "sep" to 9, "oct" to 10, "nov" to 11, "dec" to 12,
    )

    /** Finds and parses a date within loose free text (deadline / interview sentences). 0 if none. */
    fun parseLooseDate(s: String): Long {
        val x = s.trim()
        // 2026-03-15
        Regex("""(\d{4})-(\d{1,2})-(\d{1,2})""").find(x)?.let {
            return ymd(it.groupValues[1].toInt(), it.groupValues[2].toInt(), it.groupValues[3].toInt())
        }
        // 15/03/2026, 15.03.2026 or 15-03-2026 (day-first)
        Regex("""(\d{1,2})[./-](\d{1,2})[./-](\d{4})""").find(x)?.let {
            return ymd(it.groupValues[3].toInt(), it.groupValues[2].toInt(), it.groupValues[1].toInt())
        }
        // 15 March 2026
        Regex("""(\d{1,2})(?:st|nd|rd|th)?\s+([A-Za-z]{3,9})\.?,?\s+(\d{4})""").find(x)?.let { m ->
            val mo = MONTHS[m.groupValues[2].take(3).lowercase(Locale.ROOT)] ?: return@let
            return ymd(m.groupValues[3].toInt(), mo, m.groupValues[1].toInt())
        }
        // March 15, 2026 / Mar 15 2026
        Regex("""([A-Za-z]{3,9})\.?\s+(\d{1,2})(?:st|nd|rd|th)?,?\s+(\d{4})""").find(x)?.let { m ->
            val mo = MONTHS[m.groupValues[1].take(3).lowercase(Locale.ROOT)] ?: return@let
            return ymd(m.groupValues[3].toInt(), mo, m.groupValues[2].toInt())
        }
        return 0L
    }

    private fun ymd(y: Int, m: Int, d: Int): Long {
        // Any part outside these ranges returns 0, the same value as finding no date.
        if (m !in 1..12 || d !in 1..31 || y !in 2000..2100) return 0L
        // clear() resets the fields taken from the current time, so milliseconds are zero and the
        // result is exactly 23:59:59 UTC on the given day, e.g. 2026-03-15T23:59:59Z.
        return Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
            clear(); set(y, m - 1, d, 23, 59, 59)
        }.timeInMillis
    }

    /**
     * Captures 6 to 40 characters after a label such as "apply by" or "closing date:". Capture
     * stops at a newline, '<', ';' or a full stop followed by a capital letter, so "Deadline:
     * 15.03.2026" keeps its dotted date intact.
     */
    private val DEADLINE = Regex(
        """(?i)(?:last\s+date(?:\s+(?:to|for)\s+(?:apply|application|submission))?|apply\s+(?:by|before)|application\s+(?:deadline|closing\s+date|closes?)|closing\s+date|deadline)\s*(?:is|:|-|–|on)?\s*((?:[^\n<.;]|\.(?!\s*[A-Z])){6,40})"""
    )
    private val INTERVIEW = Regex(
        """(?i)(?:interview|walk[- ]?in)\s*(?:date|on|scheduled\s+(?:on|for))?\s*(?:is|:|-|–)?\s*((?:[^\n<.;]|\.(?!\s*[A-Z])){6,40})"""
    )
    /**
     * Needs two two-digit bounds followed by "years" or "yrs", e.g. "Age limit: 18 - 35 years"
     * captures 18 and 35.
     */
    private val AGE = Regex("""(?i)age(?:\s+limit)?[^\d]{0,30}(\d{2})\s*(?:-|–|to)\s*(\d{2})\s*(?:years|yrs)""")
    private val GOVT = Regex(
        """(?i)\b(government|govt|ministry|department of|public service|civil service|federal|municipal|council|state of|city of|county of|commission|public sector|railway recruitment|psc\b|ssc\b|upsc|army|navy|air force|police|national health service|nhs\b)"""
    )

    /** Deadline / interview / age blocks scraped from a description. */
    fun deadlineIn(text: String): Long = DEADLINE.find(text)?.groupValues?.getOrNull(1)
        ?.let { parseLooseDate(it) } ?: 0L
    fun interviewIn(text: String): Long = INTERVIEW.find(text)?.groupValues?.getOrNull(1)
        ?.let { parseLooseDate(it) } ?: 0L
    fun ageRangeIn(text: String): Pair<Int, Int>? = AGE.find(text)?.let {
        val a = it.groupValues[1].toInt(); val b = it.groupValues[2].toInt()
        // The pair is kept only if the minimum is in 14..70 and the maximum lies between the
        // minimum and 75. "18-65 years" passes, while "10-20 years" gives null.
        if (a in 14..70 && b in a..75) a to b else null
    }
    fun looksGovt(company: String, title: String): Boolean =
        GOVT.containsMatchIn(company) || GOVT.containsMatchIn(title)

    /**
     * Checks run in order, so "full-time internship" becomes "Internship" and "part-time contract"
     * becomes "Part-time". Underscores become hyphens first, so "FULL_TIME" gives "Full-time".
     */
    fun normType(raw: String): String {
        val t = raw.lowercase(Locale.ROOT).replace('_', '-')
        return when {
            "intern" in t -> "Internship"
            "part" in t -> "Part-time"
            "contract" in t || "freelance" in t || "contractor" in t -> "Contract"
            "temp" in t -> "Temporary"
            "full" in t || "permanent" in t -> "Full-time"
            else -> raw.trim().replaceFirstChar { it.uppercase() }
        }
    }

    /** Shared job-card metadata map for JOB results. */
    fun extras(
        company: String, location: String, types: List<String>, category: String,
        salary: String = "", remote: Boolean = false, govt: Boolean = false,
        deadline: Long = 0L, description: String = "", logo: String? = null,
    ): Map<String, String> = buildMap {
        // Dates and ages are scanned in stripHtml's output rather than in the raw description.
        val desc = stripHtml(description)
        // A positive supplied deadline wins; otherwise one is parsed from the text, with 0 meaning
        // none was found.
        val dl = deadline.takeIf { it > 0 } ?: deadlineIn(desc)
        val iv = interviewIn(desc)
        val age = ageRangeIn(desc)
        put("company", company)
        put("location", location)
        // Blank normalised types are dropped and duplicates merged, so ["FULL_TIME", "full-time"]
        // yields "Full-time".
        put("jobType", types.map { normType(it) }.filter { it.isNotBlank() }.distinct().joinToString(", "))
        put("category", category)
        if (salary.isNotBlank()) put("salary", salary)
        if (remote || location.contains("remote", true) || location.contains("anywhere", true) || location.contains("worldwide", true)) put("remote", "1")
        // Passing an empty title means only the company name is tested.
        if (govt || looksGovt(company, "")) put("govt", "1")
        // Optional keys are left out when absent rather than stored as empty or zero.
        if (dl > 0) put("deadline", dl.toString())
        if (iv > 0) put("interview", iv.toString())
        if (age != null) { put("ageMin", age.first.toString()); put("ageMax", age.second.toString()) }
        logo?.takeIf { it.startsWith("http") }?.let { put("logo", it) }
    }

    /** Query relevance: every meaningful term must appear (nearly all for longer queries). */
    fun matchesQuery(q: String, vararg fields: String): Boolean {
        // Generic words are removed first, so a query made only of them matches every result.
        val stop = setOf("job", "jobs", "vacancy", "vacancies", "career", "careers", "hiring", "work")
        val terms = IntentDetector.terms(q).filterNot { it in stop }
        if (terms.isEmpty()) return true
        // Matching is a substring test against the lowercased, space-joined fields.
        val blob = fields.joinToString(" ").lowercase(Locale.ROOT)
        if (terms.all { blob.contains(it) }) return true
        // phrase query with several words: accept if nearly all present
        if (terms.size > 2) {
            val hits = terms.count { blob.contains(it) }
            if (hits >= terms.size - 1) return true
        }
        return false
    }
}
