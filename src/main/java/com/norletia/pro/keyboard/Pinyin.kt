package com.norletia.pro.keyboard

import android.content.Context
import java.util.concurrent.ConcurrentHashMap

/**
 * Quanpin -> Chinese candidates. Each lexicon (`assets/kb/<name>.txt`) maps a
 * reading to its chars; it is loaded once off the input thread and cached
 * here, keyed by module name.
 */
object Pinyin {
    /**
     * consumed counts chars of the normalized key, not the raw buffer: "xi'an" becomes "xian", so
     * a full match has consumed 4 while the buffer has 5.
     */
    data class Cand(
        val text: String,
        val consumed: Int,
    )

    /** reading -> chars, per cached module. */
    private val dicts = ConcurrentHashMap<String, Map<String, List<String>>>()

    /** Whether [name] already has a loaded dict. */
    fun loaded(name: String): Boolean = dicts.containsKey(name)

    /** Parse `reading<TAB>c c c ...` lines into the cache; lines without a tab are skipped. */
    fun loadFrom(
        name: String,
        text: String,
    ) {
        /**
         * Sized up front to avoid rehashing while a large lexicon fills.
         */
        val map = HashMap<String, List<String>>(12000)
        text.lineSequence().forEach { line ->
            val t = line.indexOf('\t')
            // t > 0 also skips lines starting with a tab; a repeated reading replaces the earlier
            // one.
            if (t > 0) {
                map[line.substring(0, t)] =
                    line.substring(t + 1).split(' ').filter { it.isNotEmpty() }
            }
        }
        /**
         * The whole map is published in one put, so readers never see a half-filled dict.
         */
        dicts[name] = map
    }

    /** Load [name]'s `assets/kb/<name>.txt` once, off the calling thread. */
    fun ensure(
        ctx: Context?,
        name: String,
    ) {
        // A second call before the first load finishes starts another load; the later put replaces
        // the earlier map.
        if (ctx == null || dicts.containsKey(name)) return
        Thread({
            // A missing or unreadable asset is swallowed; the dict stays absent and the next
            // ensure tries again.
            runCatching {
                loadFrom(name, ctx.assets.open("kb/$name.txt").use { it.readBytes().toString(Charsets.UTF_8) })
                // Only reached after a successful load.
                NxtKb.bump() // dict loaded
            }
        }, "kb-pinyin").apply { isDaemon = true }.start()
    }

    /**
     * Pinyin candidates for [buf] (lowercased, apostrophes dropped), best
     * first — full-buffer readings first, then those of shrinking prefixes so
     * a partial read still offers something. Empty while the dict is still
     * loading; [Cand.consumed] = chars of the buffer this reading spans.
     */
    fun candidates(
        name: String,
        buf: String,
        max: Int = 40,
    ): List<Cand> {
        val dict = dicts[name] ?: return emptyList()
        val key = buf.lowercase().replace("'", "")
        val out = ArrayList<Cand>()
        val seen = HashSet<String>()
        for (len in key.length downTo 1) {
            // Prefixes with no reading are skipped, so the strip fills from the next shorter one.
            val exact = dict[key.substring(0, len)] ?: continue
            // Once the strip has candidates, each shorter prefix adds at
            // most six readings so the longer readings stay on screen.
            val src = if (out.isNotEmpty()) exact.take(6) else exact
            // seen keeps each char only under the longest reading it appears in.
            for (w in src) if (seen.add(w)) out += Cand(w, len)
            // The check runs after a whole reading: with max 40 and a first reading of 55 chars,
            // all 55 go in and take trims to 40.
            if (out.size >= max) break
        }
        return out.take(max)
    }
}
