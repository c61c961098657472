package com.norletia.pro.voice

/**
 * Rule-based voice-command detector. English phrases are matched
 * case-insensitively against the *whole* utterance; Bangla keywords are
 * matched anywhere in it, so mixed Bangla/English is handled too.
 */
object VoiceCommands {

    /** Spoken site name → url, used to turn "open youtube" into a real URL. */
    private val SITES = mapOf(
        "youtube" to "https://m.youtube.com",
        "ইউটিউব" to "https://m.youtube.com",
        "facebook" to "https://m.facebook.com",
        "ফেসবুক" to "https://m.facebook.com",
        "google" to "https://www.google.com",
        "গুগল" to "https://www.google.com",
        "wikipedia" to "https://www.wikipedia.org",
        "\u0989\u0987\u0995\u09bf\u09aa\u09bf\u09a1\u09bf\u09af\u09bc\u09be" to "https://www.wikipedia.org",
        "instagram" to "https://www.instagram.com",
        "twitter" to "https://x.com", "x" to "https://x.com",
        "gmail" to "https://mail.google.com",
        "amazon" to "https://www.amazon.in",
        "flipkart" to "https://www.flipkart.com",
        "whatsapp" to "https://web.whatsapp.com",
        "reddit" to "https://www.reddit.com",
        "linkedin" to "https://www.linkedin.com",
    )

    /** Parse [raw] utterance → a command, or null when it's not a command. */
    fun parse(raw: String): VoiceCommand? {
        // Lowercasing only affects Latin text; trailing punctuation, including the Bangla full
        // stop, is stripped so "Go back!" matches.
        val q = raw.trim().lowercase().trimEnd('.', '!', '?', '।')
        if (q.isEmpty()) return null

        // Simple keyword intents.
        if (q in setOf("go back", "back", "পিছনে যাও", "পেছনে যাও", "ফিরে যাও")) return VoiceCommand.GoBack
        // These fixed intents are checked before the open/search patterns, so "open downloads" or
        // "open calculator" never become OpenSite.
        if (Regex("(open |show )?(my )?downloads?").matches(q) ||
            (q.contains("ডাউনলোড") && (q.contains("খোলো") || q.contains("দেখাও")))) return VoiceCommand.OpenDownloads
        if (Regex("(show|open) (my )?tabs?").matches(q) || q == "tabs" ||
            (q.contains("ট্যাব") && (q.contains("দেখাও") || q.contains("খোলো")))) return VoiceCommand.ShowTabs
        // The pattern needs a space after the verb, so the bare word is checked separately.
        if (Regex("(summari[sz]e|summary of) (this )?(page|article)?").matches(q) || q == "summarize" || q == "summarise" || q.contains("সারাংশ")) return VoiceCommand.Summarize
        if (Regex("translate (this )?(page|website|site)").matches(q) || q.contains("অনুবাদ")) return VoiceCommand.TranslatePage
        if (Regex("(open )?(the )?calculator").matches(q) || q.contains("ক্যালকুলেটর")) return VoiceCommand.OpenCalculator

        // "open youtube" / "go to flipkart" / "open wikipedia.org"
        Regex("^(?:open|go to|launch)\\s+(.+)$").find(q)?.let { m ->
            val target = m.groupValues[1].trim().removeSuffix(".com")
            SITES[target]?.let { return VoiceCommand.OpenSite(target, it) }
            // A bare domain like "example.com".
            if (Regex("^[a-z0-9-]+(\\.[a-z]{2,})+$").matches(m.groupValues[1].trim()))
                return VoiceCommand.OpenSite(m.groupValues[1].trim(), "https://${m.groupValues[1].trim()}")
        }
        // "ইউটিউব খোলো" / "ফেসবুক খুলুন"
        Regex("^(.+?)\\s+(?:খোলো|খুলুন|চালু করো)$").find(q)?.let { m ->
            SITES[m.groupValues[1].trim()]?.let { return VoiceCommand.OpenSite(m.groupValues[1].trim(), it) }
        }

        // "search cats" / "search for cats" / "find cats" / "look up cats"
        Regex("^(?:search(?: for)?|find|look up)\\s+(.+)$").find(q)?.let { m ->
            return VoiceCommand.Search(m.groupValues[1].trim())
        }
        // Bangla search phrasing: "<query> সার্চ করো" and its variants → search
        Regex("^(.+?)\\s+(?:সার্চ করো|\u0996\u09cb\u0981\u099c\u09cb|\u0996\u09c1\u0981\u099c\u09c1\u09a8)$").find(q)?.let { m ->
            return VoiceCommand.Search(m.groupValues[1].trim())
        }

        // An unknown non-domain site after "open" also ends here.
        return null // not a command
    }
}
