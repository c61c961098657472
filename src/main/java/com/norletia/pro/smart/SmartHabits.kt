package com.norletia.pro.smart

import android.content.Context
import com.norletia.pro.privacy.HarmGuard
import com.norletia.pro.privacy.SafeGuard
import java.util.Locale

/**
 * Local memory of what the user does, shown on the search screen so the
 * most relevant next action is one tap away: Tor sites visited, the search
 * language used, and similar. Stored only in SharedPreferences, one bounded
 * list per kind. Pure logic here (push/decode/encode/hints); the Android
 * store below is a thin shell.
 */
object SmartHabits {

    const val MAX = 5
    private const val PREFS = "smart_habits"

    const val TOR = "tor"          // visited .onion sites
    const val DL_FOLDER = "dl_folder"
    const val LANG = "lang"        // search-language choices
    const val DROP = "drop"
    const val MAIL = "mail"

    /** Guillotina: obviously-adult hosts are never ranked / suggested / stored. */
    private val BAD_HOST = Regex(
        "porn|xxx|xvideo|xnxx|xhamster|hentai|onlyfans|redtube|youporn|brazzers|" +
        "sexcam|livesex|camgirl|nsfw|escort"
    )

    /** Pure: most-recent-first, de-duplicated, capped. Re-visiting moves to top. */
    fun push(list: List<String>, v: String, max: Int = MAX): List<String> =
        if (v.isBlank()) list
        else (listOf(v) + list.filterNot { it == v }).take(max)

    /**
     * The ASCII unit separator joins entries because it should not occur in URLs or language
     * names; a value containing it would split into several entries on decode.
     */
    private const val SEP = "\u001F"
    /**
     * Blank pieces are dropped, so an empty or missing string decodes to an empty list.
     */
    fun decode(s: String?): List<String> = s?.split(SEP)?.filter { it.isNotBlank() } ?: emptyList()
    fun encode(l: List<String>): String = l.joinToString(SEP)

    // ---- thin Android store (no-op degrade on any failure) -------------------

    fun note(ctx: Context, kind: String, v: String) {
        // Guillotina on WRITE: an obviously-adult Tor URL is never recorded as
        // a habit, so it can never be ranked/suggested later.
        if (kind == TOR && isBadSite(v)) return
        try {
            val p = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val cur = decode(p.getString(kind, null))
            // The bad-site check runs on the untrimmed value, while the trimmed one is stored.
            // Pushing "b" onto ["a","b"] gives ["b","a"], capped at MAX.
            p.edit().putString(kind, encode(push(cur, v.trim()))).apply()
        } catch (_: Throwable) { /* best effort — never break on storage */ }
    }

    fun recent(ctx: Context, kind: String): List<String> = try {
        decode(ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(kind, null))
    } catch (_: Throwable) { emptyList() }

    /**
     * Null when nothing is stored or the read fails.
     */
    fun last(ctx: Context, kind: String): String? = recent(ctx, kind).firstOrNull()

    // ---- a clickable suggestion the search screen turns into an action ------

    /** @param action one of [TOR] (open this .onion) or [LANG] (use this search
     *  language). */
    data class Hint(val label: String, val action: String, val arg: String)

    /** Best-effort onion extraction so a visited URL can be tracked; returns
     *  an http URL for the .onion host, or null if the host is not an onion. */
    fun torSite(url: String): String? {
        val host = url.substringAfter("://").substringBefore('/').substringBefore(':').lowercase(Locale.ROOT)
        return if (host.endsWith(".onion")) "http://$host/" else null
    }

    /** Obviously-adult or harmful host/url/title (guillotina). Used to keep such
     *  rows out of the ranked shelves + hints. Any failure counts as bad. */
    fun isBadSite(url: String): Boolean = try {
        // Unlike torSite, this keeps any port, and BAD_HOST matches anywhere in the host.
        val host = url.substringAfter("://").substringBefore('/').lowercase(Locale.ROOT)
        // Any single guard is enough to mark the site bad.
        host.contains(BAD_HOST) || SafeGuard.urlHasAdultWords(url) || SafeGuard.isAdultHost(SafeGuard.host(url))
            || HarmGuard.check(url) != null || SafeGuard.titleIsAdult(url)
    } catch (_: Throwable) { true }

    /** Pure: the guillotined list the Tor shelf renders — list order kept,
     *  bad rows removed, capped. `bad` is injectable; defaults to [isBadSite]. */
    fun goodSites(list: List<String>, bad: (String) -> Boolean = ::isBadSite): List<String> =
        list.filterNot(bad).take(MAX)

    /** The home "Smart" strip. Tor hints only when not on the safe web and
     *  never a bad site (guillotina); the language hint is always harmless. */
    fun homeHints(tor: List<String>, langs: List<String>, safeOn: Boolean, bad: (String) -> Boolean = ::isBadSite): List<Hint> {
        // Safe mode hides Tor hints entirely. At most two Tor and two language hints are shown,
        // and labels are cut to 22 characters.
        val fresh = if (safeOn) emptyList() else goodSites(tor, bad).take(2)
               .map { s -> Hint("Tor: " + s.removePrefix("http://").take(22), TOR, s) }
        val fav = langs.take(2).map { l -> Hint("Search in $l", LANG, l) }
        return fresh + fav
    }
}
