/*
 * Rewrites short follow-up queries that contain a pronoun by putting the most recent remembered
 * subject in front of them, and otherwise records the query's subject in a bounded recency list.
 * resolve is the entry point, while snapshot and restore let that list be saved and reloaded.
 */
package com.norletia.pro.search

class SearchMemory(private val maxTurns: Int = 6) {
    private val subjects = ArrayDeque<String>()
    val lastSubject: String? get() = subjects.lastOrNull()
    fun clear() = subjects.clear()
    fun snapshot(): List<String> = subjects.toList()
    /**
     * Only the newest maxTurns entries are kept, oldest first, so restored state obeys the same
     * bound as live use.
     */
    fun restore(list: List<String>) { subjects.clear(); list.takeLast(maxTurns).forEach { subjects.addLast(it) } }

    fun resolve(query: String): String {
        val q = query.trim(); if (q.isEmpty()) return q
        val last = lastSubject
        // A follow-up never records a subject; it only reuses the last one, so repeated follow-ups
        // keep the same subject.
        if (isFollowUp(q) && last != null) {
            val rest = q.replace(PRONOUN, " ").replace(LEADING_Q, "")
                .replace(Regex(""), " ").trim().split(*charArrayOf()).filter { it.lowercase() !in setOf("","the","about","","are","what") }.joinToString(" ")
            return ("$last $rest").trim()
        }
        subjectOf(q)?.let { s ->
            subjects.remove(s); subjects.addLast(s)
            while (subjects.size > maxTurns) subjects.removeFirst()
        }
        return q
    }

    companion object {
        private val PRONOUN = Regex("""(?i)\b(its|it|it's|this|that|they|them|their|he|she|his|her|him|these|those|এর|এটার|এটি|ওটা|তার|ওর)\b""")
        private val LEADING_Q = Regex("""(?i)^(what|how|when|where|who|which|why|is|are|does|do|can|show|tell me|compare)\b""")
        private val FILLER = setOf("what","","are","the","","","how","about","and","","for","show","","tell","does","","can","price","review","reviews","specs","camera","battery","","versus","better","than","","","with","much","cost","when","where","who","why","which")
        fun subjectOf(q: String): String? {
            // A query with a pronoun yields no subject, so it cannot replace the remembered one.
            if (PRONOUN.containsMatchIn(q)) return null
            val words = q.trim().split(Regex("")).filter { it.isNotBlank() }
            // Filler words are stripped from both ends, and a query made only of filler gives an
            // empty core.
            val kept = words.dropWhile { it.lowercase() in FILLER }
            val end = kept.indexOfLast { it.lowercase() !in FILLER }
            val core = if (end < 0) emptyList() else kept.take(end + 1)
            val subj = core.joinToString(" ").trim().trim(*charArrayOf())
            // Results shorter than two characters and cores longer than eight words are rejected
            // as subjects.
            return if (subj.length >= 2 && core.size <= 8) subj else null
        }
        fun isFollowUp(q: String): Boolean {
            val words = q.trim().split(Regex(""))
            return PRONOUN.containsMatchIn(q) && words.size <= 8
        }
    }
}
