package com.norletia.pro.ui.menu

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import java.text.Normalizer
import kotlin.jvm.Volatile
import kotlin.math.abs

/**
 * Menu search logic: matches queries against the English label, its Bengali name
 * and a few synonyms, ranked exact > startsWith > word-prefix > contains > typo > subsequence.
 */
object MenuSearch {

    // Time of the last keystroke in the search field (ms).
    @Volatile var typingAt: Long = 0L
    @Volatile var focused: Boolean = false
    @Volatile var hasQuery: Boolean = false

    // Bumped to ask the search field to clear itself.
    val clearReq: MutableIntState = mutableIntStateOf(0)

    /** Menu label → Bengali search terms. */
    val bn = mapOf(
        "History" to "", "Bookmarks" to "", "Downloads" to "",
        "" to "মিউজিক গান", "NXT 3D Gallery" to "থ্রিডি গ্যালারি হলোগ্রাম",
        "" to "জিজ্ঞাসা প্রশ্ন এআই", "Search" to "খুঁজুন সার্চ",
        "Shop" to "কেনাকাটা শপিং", "Research" to "", "Home layout" to "হোম লেআউট",
        "Calculator" to "ক্যালকুলেটর হিসাব",
        "Pro tools" to "প্রো টুলস", "Cast" to "কাস্ট টিভি", "Data Saver" to "ডেটা সেভার",
        "Privacy" to "গোপনীয়তা প্রাইভেসি", "Auto habits" to "অটো অভ্যাস স্বয়ংক্রিয়",
        "Mini Apps" to "মিনি অ্যাপ", "Media" to "মিডিয়া ভিডিও",
        "Track price" to "দাম ট্র্যাক", "Voice command" to "ভয়েস কমান্ড",
        "Save all images" to "সব ছবি সেভ", "Full screen" to "ফুল স্ক্রিন",
        "Virtual mouse" to "ভার্চুয়াল মাউস", "Mouse off" to "মাউস বন্ধ",
        "Read aloud" to "জোরে পড়ুন", "Text to Speech" to "লেখা থেকে কথা",
        "Add current page" to "পেজ যোগ", "Share URL" to "শেয়ার লিংক",
        "Find in page" to "পেজে খুঁজুন", "Translate page" to "অনুবাদ পেজ",
        "Save page" to "পেজ সেভ", "Print / PDF" to "প্রিন্ট পিডিএফ",
        "Saved pages" to "সেভ করা পেজ", "DNS" to "",
        "Shield / Ad blocker" to "বিজ্ঞাপন ব্লক শিল্ড",
        "" to "",
        "Safe mode" to "নিরাপদ মোড",
        "" to "টর ট্যাব", "Live TV" to "লাইভ টিভি", "Torrent tab" to "",
        "Radio" to "", "Block area" to "এলাকা ব্লক", "Mobile / Desktop" to "মোবাইল ডেস্কটপ",
        "Drop files" to "ফাইল ড্রপ", "Temp mail" to "টেম্প মেইল অস্থায়ী ইমেইল",
        "Screenshot" to "", "Screen filter" to "স্ক্রিন ফিল্টার",
        "Brightness" to "", "Text size" to "লেখার আকার",
        "Zoom in" to "জুম বড়", "Zoom out" to "জুম ছোট", "Reset zoom" to "জুম রিসেট",
        "One-handed mode" to "এক হাতে", "Page source" to "পেজ সোর্স কোড",
        "Memo" to "মেমো নোট", "Clear data" to "ডেটা মুছুন",
        "Container tab" to "কন্টেইনার ট্যাব আলাদা অ্যাকাউন্ট",
        "Tabs" to "", "Settings" to "", "Refresh" to "",
        "Private tab" to "প্রাইভেট ট্যাব ছদ্মবেশী", "Night mode" to "রাত মোড ডার্ক",
        "Close app" to "অ্যাপ বন্ধ", "Privacy shield" to "প্রাইভেসি শিল্ড",
    )

    /** Extra English search terms for some labels. */
    private val synonyms = mapOf(
        "Private tab" to "incognito",
        "Container tab" to "incognito container multi account profile login",
        "Night mode" to "dark", "Shield / Ad blocker" to "adblock ads",
        "Clear data" to "cookies cache delete", "" to "music song player",
        "NXT 3D Gallery" to "hologram scan obj", "Temp mail" to "email disposable",
        "Read aloud" to "tts speak", "Print / PDF" to "pdf", "Settings" to "preferences options",
        "Torrent tab" to "magnet",
    )

    fun norm(s: String) = s.lowercase()
        .let { Normalizer.normalize(it, Normalizer.Form.NFKD).replace(Regex(""), " ") }
        .replace(Regex(""), " ").trim()

    private fun subseq(q: String, t: String): Boolean {
        var i = 0
        for (c in t) if (i < q.length && c == q[i]) i++
        return i == q.length
    }

    /** True when a and b differ by at most one insertion, deletion or substitution. */
    private fun oneEdit(a: String, b: String): Boolean {
        if (abs(a.length - b.length) > 1) return false
        var i = 0; var j = 0; var e = 0
        while (i < a.length && j < b.length) {
            if (a[i] != b[j]) {
                if (++e > 1) return false
                when {
                    a.length > b.length -> i++
                    a.length < b.length -> j++
                    else -> { i++; j++ }
                }
            } else { i++; j++ }
        }
        return e + (a.length - i) + (b.length - j) <= 1
    }

    /** Best match tier over label, Bengali name and synonyms, times 10 plus the field weight. */
    fun score(label: String, query: String): Int {
        val q = norm(query)
        if (q.isEmpty()) return 1
        val fields = listOf(3 to label, 2 to (bn[label] ?: ""), 1 to (synonyms[label] ?: ""))
        var best = 0
        for ((w, raw) in fields) {
            val nw = norm(raw)
            if (nw.isEmpty()) continue
            val words = nw.split(*charArrayOf())
            val t = when {
                nw == q -> 100
                nw.startsWith(q) -> 90
                words.any { it.startsWith(q) } -> 80
                // every query word is a prefix of some word
                q.split(*charArrayOf()).all { qw -> words.any { it.startsWith(qw) } } -> 70
                nw.contains(q) -> 60
                q.length >= 4 && words.any { word -> oneEdit(word.take(q.length + 1), q) || oneEdit(word, q) } -> 45
                q.length >= 2 && subseq(q.replace(" ", ""), nw.replace(" ", "")) -> 30
                else -> 0
            }
            if (t > 0) best = maxOf(best, t * 10 + w)
        }
        return best
    }

    /** Matching labels by descending score; ties keep the original order. An empty query returns all labels. */
    fun filter(labels: List<String>, query: String): List<String> {
        if (norm(query).isEmpty()) return labels
        return labels.mapIndexed { i, l -> Triple(l, score(l, query), i) }
            .filter { it.second > 0 }
            .sortedWith(compareByDescending<Triple<String, Int, Int>> { it.second }.thenBy { it.third })
            .map { it.first }
            .distinct()
    }

    fun onHide(focused: Boolean, query: String, msSinceType: Long): OnHide = when {
        focused -> OnHide.IGNORE
        query.isNotEmpty() -> OnHide.CLEAR_SEARCH
        else -> OnHide.HIDE
    }

    enum class OnHide { IGNORE, CLEAR_SEARCH, HIDE }

    fun mayAutoClose(focused: Boolean, msSinceType: Long): Boolean =
        !focused && msSinceType >= TYPING_GRACE_MS

    /** Hiding is blocked while the search is busy. */
    fun mayHide(toHidden: Boolean, searchBusy: Boolean): Boolean = !toHidden || !searchBusy

    /** Time after the last keystroke before the menu may auto-close. */
    const val TYPING_GRACE_MS = 2500L

    fun busyNow(): Boolean = focused || hasQuery
    fun release() { focused = false; hasQuery = false; typingAt = 0L }
}
