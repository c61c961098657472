package com.norletia.pro.downloads

/**
 * Clean a site-supplied label for display: unescapes HTML entities (`&nbsp;`
 * `&amp;` numeric), strips any `<tag>`, turns control chars into spaces and
 * collapses whitespace.
 */
object LabelText {
    private val tag = Regex("<[^>]{0,200}>")
    private val num = Regex("&#(x?)([0-9a-fA-F]{1,6});")
    private val named = mapOf(
        "amp" to "&", "lt" to "<", "gt" to ">", "quot" to "\"", "apos" to "'",
        "#39" to "'", "nbsp" to " ", "middot" to "\u00b7", "bull" to "\u2022",
        "ndash" to "\u2013", "mdash" to "\u2014", "hellip" to "\u2026", "times" to "\u00d7",
        "copy" to "\u00a9", "reg" to "\u00ae", "trade" to "\u2122",
    )
    private val ent = Regex("&([a-zA-Z]{2,8}|#39);")

    private fun decode(s: String): String {
        val a = num.replace(s) { m ->
            val cp = runCatching {
                if (m.groupValues[1].isNotEmpty()) m.groupValues[2].toInt(16)
                else m.groupValues[2].toInt()
            }.getOrDefault(-1)
            // Control code points below 0x20 and out-of-range values are dropped.
            if (cp in 0x20..0x10FFFF) String(Character.toChars(cp)) else ""
        }
        return ent.replace(a) { e ->
            named[e.groupValues[1].lowercase()] ?: e.value   // unknown entity left intact
        }
    }

    fun clean(raw: String?): String = if (raw.isNullOrEmpty()) "" else {
        // Decoding twice unwraps double-escaped markup: "&amp;lt;b&amp;gt;" becomes "&lt;b&gt;",
        // then "<b>", which the second strip removes.
        var s = decode(raw)
        s = tag.replace(s, "")
        s = decode(s)
        s = tag.replace(s, "")
        // Java's \s does not match U+00A0, so a literal or numeric non-breaking space becomes a
        // plain space before collapsing.
        s = s.replace('\u00A0', ' ')
        // Tabs and newlines fall in this range and are then merged by the whitespace collapse.
        s = s.replace(Regex("[\\u0000-\\u001F]"), " ")
        s = s.replace(Regex("\\s+"), " ")
        s.trim()
    }
}
