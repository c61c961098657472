package com.norletia.pro.search.engine

import java.util.Locale

/**
 * Job-search filters shared by the filter UI and the matching code.
 *
 * A filter is encoded as "section:value" (e.g. "country:India", "age:18–25") in a Set<String>.
 * [accept] returns true when a job matches EVERY active section (AND across sections, OR within).
 * The listing gate is deadline-aware: [isCurrent] drops jobs whose application
 * deadline / interview date has already passed, instead of judging by post date alone.
 */
object JobFilters {

    /** Ordered sections → allowed values. */
    val sections: List<Pair<String, List<String>>> = listOf(
        "region" to listOf("Asia", "Europe", "North America", "South America", "Africa",
            "Middle East", "Oceania", "Remote / Worldwide"),
        "country" to listOf("India", "Bangladesh", "United States", "United Kingdom", "Canada",
            "Germany", "Australia", "UAE", "Singapore", "Netherlands", "France", "Japan"),
        "state" to listOf("West Bengal", "Maharashtra", "Karnataka", "Delhi", "Tamil Nadu",
            "Telangana", "Uttar Pradesh", "Dhaka", "California", "New York", "Texas", "Ontario",
            "British Columbia", "London", "Berlin", "Bavaria"),
        "type" to listOf("Full-time", "Part-time", "Remote", "Contract", "Internship", "Temporary"),
        "age" to listOf("18–25", "18–30", "21–35", "Up to 40", "Not stated"),
        "sector" to listOf("Government", "Private"),
        "category" to listOf("Software / IT", "Data / AI", "Engineering", "Design", "Marketing",
            "Sales", "Customer support", "Finance / Accounting", "HR", "Healthcare", "Education",
            "Operations", "Legal", "Hospitality", "Manufacturing", "Writing / Content")
    )

    val sectionLabels: Map<String, String> = mapOf(
        "region" to "Region", "country" to "Country", "state" to "State / Province",
        "type" to "Job type", "age" to "Age limit", "sector" to "Govt / Private",
        "category" to "Category"
    )

    /** Searchable words/aliases per known value. Unknown values fall back to a substring match
     *  on the job's text. */
    private val REGION_WORDS: Map<String, List<String>> = mapOf(
        "Asia" to listOf("india", "bangladesh", "pakistan", "nepal", "sri lanka", "china", "japan",
            "korea", "singapore", "malaysia", "indonesia", "philippines", "vietnam", "thailand",
            "hong kong", "taiwan", "asia", "apac"),
        "Europe" to listOf("germany", "united kingdom", "uk", "england", "france", "spain", "italy",
            "netherlands", "poland", "sweden", "ireland", "portugal", "switzerland", "austria",
            "belgium", "denmark", "norway", "finland", "europe", "emea", "berlin", "london", "munich", "hamburg"),
        "North America" to listOf("united states", "usa", ", us", " us ", "canada", "mexico", "north america", "americas"),
        "South America" to listOf("brazil", "argentina", "chile", "colombia", "peru", "latam", "south america"),
        "Africa" to listOf("nigeria", "kenya", "south africa", "egypt", "ghana", "morocco", "africa"),
        "Middle East" to listOf("uae", "dubai", "saudi", "qatar", "israel", "oman", "kuwait", "bahrain", "middle east"),
        "Oceania" to listOf("australia", "new zealand", "oceania"),
        "Remote / Worldwide" to listOf("remote", "worldwide", "anywhere", "global")
    )
    /**
     * A preset country missing here is matched by its own lowercased name.
     */
    private val COUNTRY_ALIASES: Map<String, List<String>> = mapOf(
        "United States" to listOf("united states", "usa", "u.s.", ", us", " us "),
        "United Kingdom" to listOf("united kingdom", "uk", "england", "scotland", "wales", "london"),
        "UAE" to listOf("uae", "united arab emirates", "dubai", "abu dhabi")
    )
    /**
     * These are raw substrings of the combined text. Entries with a space, such as "it " or " ai",
     * keep them from matching inside longer words.
     */
    private val CATEGORY_WORDS: Map<String, List<String>> = mapOf(
        "Software / IT" to listOf("software", "developer", "engineer", "it ", "devops", "backend", "frontend", "full stack", "android", "ios", "web", "programm", "qa"),
        "Data / AI" to listOf("data", "machine learning", " ai", "ml ", "analytics", "scientist"),
        "Engineering" to listOf("engineer", "mechanical", "electrical", "civil"),
        "Design" to listOf("design", "ux", "ui ", "graphic", "creative"),
        "Marketing" to listOf("marketing", "seo", "social media", "growth", "brand"),
        "Sales" to listOf("sales", "account executive", "business development", "account manager"),
        "Customer support" to listOf("support", "customer", "service", "helpdesk"),
        "Finance / Accounting" to listOf("finance", "account", "audit", "tax", "bank"),
        "HR" to listOf("hr ", "human resources", "recruit", "talent", "people"),
        "Healthcare" to listOf("health", "nurse", "medical", "doctor", "clinical", "pharma", "care"),
        "Education" to listOf("teacher", "education", "tutor", "school", "lecturer", "professor"),
        "Operations" to listOf("operations", "logistics", "supply chain", "warehouse", "project manager"),
        "Legal" to listOf("legal", "lawyer", "counsel", "paralegal", "compliance"),
        "Hospitality" to listOf("hotel", "restaurant", "chef", "cook", "hospitality", "barista"),
        "Manufacturing" to listOf("manufactur", "production", "factory", "technician", "operator"),
        "Writing / Content" to listOf("writer", "content", "editor", "copy", "journalist")
    )

    fun encode(section: String, value: String): String = "$section:$value"
    /**
     * The prefix includes the colon, so one section name never picks up another that merely starts
     * with it. Only the first colon splits, so a value may itself contain ':'.
     */
    fun valuesOf(filters: Set<String>, section: String): List<String> =
        filters.filter { it.startsWith("$section:") }.map { it.substringAfter(':') }

    /**
     * Returns a lowercase two-letter code. An unlisted two-letter input passes through lowercased,
     * for example "DE" gives "de". Anything else unlisted gives null.
     */
    fun isoFor(country: String): String? = when (country.trim().lowercase()) {
        "india" -> "in"; "bangladesh" -> "bd"; "united states", "usa", "us" -> "us"
        "united kingdom", "uk" -> "gb"; "canada" -> "ca"; "germany" -> "de"
        "australia" -> "au"; "uae" -> "ae"; "singapore" -> "sg"; "netherlands" -> "nl"
        "france" -> "fr"; "japan" -> "jp"
        else -> country.trim().lowercase().takeIf { it.length == 2 }
    }

    /**
     * A posting is "current" unless:
     *  - its application deadline has already passed, or
     *  - its interview date has already passed, or
     *  - it has no known deadline and was posted more than [staleDays] ago.
     */
    fun isCurrent(r: AResult, now: Long = System.currentTimeMillis(), staleDays: Int = 120): Boolean {
        // A missing or non-numeric deadline or interview becomes 0, meaning "unknown". The ranges
        // 1..now-1 skip that 0, and a date equal to now still counts as current. When a deadline
        // is set and not passed, no staleness check applies. A post date of 0 or less is also
        // kept. staleDays is widened to Long before multiplying: 120 days is 10,368,000,000 ms,
        // which is past Int's range.
        val deadline = r.extra["deadline"]?.toLongOrNull() ?: 0L
        val interview = r.extra["interview"]?.toLongOrNull() ?: 0L
        // A deadline in the past means it has closed.
        if (deadline in 1..(now - 1)) return false
        // An interview that has already taken place can't be applied to.
        if (interview in 1..(now - 1)) return false
        // No future deadline known → rolling-window freshness check.
        return deadline > 0 || r.date <= 0 || (now - r.date) <= staleDays * 86_400_000L
    }

    /** True when [r] is still current AND satisfies every active section. Empty [filters] ⇒ true. */
    fun accept(r: AResult, filters: Set<String>, now: Long = System.currentTimeMillis()): Boolean {
        if (!isCurrent(r, now)) return false
        val blob = (listOf(r.title, r.snippet, r.extra["company"], r.extra["location"],
            r.extra["category"], r.extra["jobType"]).joinToString(" ")).lowercase()
        // The trailing space lets aliases that end in a space match at the very end of the
        // location. For example, "Austin, US" becomes "austin, us ", which contains " us ".
        val loc = ((r.extra["location"] ?: "") + " ").lowercase()

        // A section with no chosen values passes. Sections are therefore ANDed only when active,
        // and the values within one section are ORed.
        fun anyOf(section: String, match: (String) -> Boolean): Boolean {
            val want = valuesOf(filters, section)
            if (want.isEmpty()) return true
            return want.any(match)
        }
        // first() throws if the section name is not in sections. Every caller here passes a listed
        // name.
        fun known(section: String, value: String) = sections.first { it.first == section }.second.contains(value)

        // Values not in a section's preset list are matched as trimmed substrings of the job text.
        return anyOf("region") { v ->
            if (!known("region", v)) blob.contains(v.lowercase().trim())
            else REGION_WORDS[v].orEmpty().any { loc.contains(it) }
        } && anyOf("country") { v ->
            if (!known("country", v)) blob.contains(v.lowercase().trim())
            else (COUNTRY_ALIASES[v] ?: listOf(v.lowercase())).any { loc.contains(it) }
        } && anyOf("state") { v ->
            loc.contains(v.lowercase()) || blob.contains(v.lowercase().trim())
        } && anyOf("type") { v ->
            when {
                // "Remote" is decided only by the remote flag, never by the job text. It is
                // checked before the known test, so it never reaches the jobType comparison.
                v == "Remote" -> r.extra["remote"] == "1"
                // Free-typed job types are matched against the combined text.
                !known("type", v) -> blob.contains(v.lowercase().trim())
                else -> (r.extra["jobType"] ?: "").contains(v, true) || blob.contains(v.lowercase())
            }
        } && anyOf("age") { v ->
            val lo = r.extra["ageMin"]?.toIntOrNull(); val hi = r.extra["ageMax"]?.toIntOrNull()
            // The preset bands need the job's whole band inside the preset. "Not stated" looks
            // only at ageMin, and "Up to 40" looks only at ageMax.
            when (v) {
                "Not stated" -> lo == null
                "Up to 40" -> hi != null && hi <= 40
                "18–25" -> lo != null && hi != null && lo >= 18 && hi <= 25
                "18–30" -> lo != null && hi != null && lo >= 18 && hi <= 30
                "21–35" -> lo != null && hi != null && lo >= 21 && hi <= 35
                else -> {
                    // Any other range typed by the user ("30-35", " 21 -25 " …): parse the two
                    // bounds and require the job's age band to lie within them.
                    val band = Regex("(\\d{2})\\D+(\\d{2})").find(v)
                    // The custom band takes the first two two-digit numbers with non-digits
                    // between them. For example, "30-35" gives lo >= 30 and hi <= 35. If there is
                    // no such pair, or the job lacks either bound, it falls back to matching the
                    // text.
                    if (band == null || lo == null || hi == null) blob.contains(v.lowercase().trim())
                    else lo >= band.groupValues[1].toInt() && hi <= band.groupValues[2].toInt()
                }
            }
        } && anyOf("sector") { v ->
            when (v) {
                "Government" -> r.extra["govt"] == "1"
                "Private" -> r.extra["govt"] != "1"
                else -> blob.contains(v.lowercase().trim())
            }
        } && anyOf("category") { v ->
            if (!known("category", v)) blob.contains(v.lowercase().trim())
            else CATEGORY_WORDS[v].orEmpty().any { blob.contains(it) }
        }
    }

    /** [filters] with [code] switched on or off; null when that changes nothing. */
    fun applyToggle(filters: Set<String>, code: String, on: Boolean): Set<String>? {
        val next = if (on) filters + code else filters - code
        return next.takeIf { it != filters }
    }

    /** [filters] plus the typed value [text] of [section]; null when the text is blank or already chosen. */
    fun addCustom(filters: Set<String>, section: String, text: String): Set<String>? {
        val v = text.trim().takeIf { it.isNotEmpty() } ?: return null
        val code = encode(section, v)
        return if (code in filters) null else filters + code
    }
}
