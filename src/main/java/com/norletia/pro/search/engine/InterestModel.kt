package com.norletia.pro.search.engine

import java.util.Locale
import kotlin.math.abs
import org.json.JSONObject

/**
 * On-device interest and affinity model.
 *
 * Learns the user's interests from interaction signals and uses them to
 * reorder retrieval results.
 *
 * The model maintains a sparse topic-weight vector:
 *   - Each known topic (dance, cooking, …) holds a non-negative weight.
 *   - Weights are normalised to sum to 1.0 when read ⇒ a probability
 *     distribution over the user's interests.
 *   - Signals (watch, like, follow, skip, share, query) are mapped to a
 *     strength coefficient and smoothed into the vector with a rate of
 *     ALPHA * |strength| (capped at ALPHA). Negative signals shrink the
 *     matched topics and hand the removed weight to the other topics.
 *   - A scoring step blends:
 *       final_score = (1 − w) * base_rank_score + w * affinity(candidate)
 *     where affinity(c) = ∑ weight[topic] over the candidate's topics.
 *     The blend factor `w` grows with total event count, so the model
 *     is cautious at cold-start and confident once the user has history.
 *
 * Persistence is a small JSON blob (see [toJson] / [fromJson]).
 */
class InterestModel(
    initial: Map<String, Double> = emptyMap(),
    var events: Int = 0
) {

    /** The raw (un-normalised) topic weights. */
    private val weights: MutableMap<String, Double> =
        LinkedHashMap<String, Double>(initial)

    /** Normalised distribution over topics, highest weight first. */
    val snapshot: Map<String, Double>
        get() = normalized()

    private fun normalized(): Map<String, Double> {
        val total = weights.values.sum()
        if (total <= 0.0) return emptyMap()
        // The result is sorted highest first, and toMap keeps that order.
        return weights.mapValues { util ->
            util.value / total
        }.toList()
                .sortedByDescending { pair -> pair.second }
                .toMap()
    }

    // ------------------------------------------------------------------
    // Signals
    // ------------------------------------------------------------------

    /** Feedback signal from one user interaction. */
    enum class Signal {
        WATCH,    // partial view, scaled by dwell fraction
        COMPLETE, // finished the video
        REPLAY,   // watched again
        SKIP,     // swiped away
        LIKE,
        SAVE,
        SHARE,
        FOLLOW,   // creator/channel follow
        QUERY     // search query
    }

    /**
     * Record one signal for content described by [topics].
     * Unknown topics are ignored; weight is split evenly over the known ones.
     */
    fun record(topics: Set<String>, strength: Double) {
        val valid = topics.filter { it in TOPICS }
        // Only signals with at least one known topic and non-zero strength count toward the event
        // total.
        if (valid.isEmpty() || strength == 0.0) return
        events++
        val rate = (ALPHA * abs(strength)).coerceIn(0.0, ALPHA)
        val now = normalized().toMutableMap()
        // A negative signal on an empty model records nothing, but the event count has already
        // gone up.
        if (now.isEmpty()) {
            // Cold start — simply record the topics with their target weight
            if (strength > 0) {
                val target = 1.0 / valid.size
                for (t in valid) weights[t] = target
            }
            return
        }
        if (strength > 0) {
            // Exponential moving average toward target distribution
            val target = valid.associateWith { 1.0 / valid.size }
            // The union lets topics the model has not seen yet enter the vector.
            val allKeys = now.keys + valid
            // Raw weights are rebuilt from normalised values, so after any update they already sum
            // to about 1.
            weights.clear()
            for (k in allKeys) {
                val old = now[k] ?: 0.0
                val t = target[k] ?: 0.0
                // Both `now` and the target sum to 1.0, so the blend also sums to 1.0. Example:
                // rate 0.12 and old 0.5 with target 1.0 gives 0.56.
                weights[k] = old * (1 - rate) + t * rate
            }
        } else {
            // Negative signal: shrink the matched topics
            weights.clear()
            weights.putAll(now)
            var removed = 0.0
            for (t in valid) {
                val w = weights[t] ?: continue
                // The doubled rate removes at most 24% of a matched weight, so it never goes
                // negative. Example: strength −0.5 gives rate 0.06, so a weight of 0.5 loses 0.06.
                val d = w * rate * 2
                weights[t] = w - d
                removed += d
            }
            // Redistribute on the remaining keys
            val rest = weights.keys - valid.toSet()
            val restT = rest.sumOf { weights[it] ?: 0.0 }
            if (restT > 0) {
                for (k in rest) {
                    // Removed weight goes to the unmatched topics in proportion to their share, so
                    // the vector still sums to 1.0. If every topic was matched, restT is 0 and the
                    // removed weight is dropped; normalized() rescales the rest when read.
                    weights[k] = (weights[k] ?: 0.0) + (weights[k] ?: 0.0) / restT * removed
                }
            }
        }
        // Prune near-zero tail so the vector stays tidy
        weights.entries.removeIf { it.value < MIN_WEIGHT }
    }

    /**
     * Convenience overload: infer topics from free text and apply signal with
     * optional dwell-time blend (watch signals use [watchedSec]/[durationSec]).
     */
    fun record(text: String, signal: Signal, watchedSec: Double = 0.0, durationSec: Double = 0.0) {
        val topics = topicsOf(text)
        record(topics, strength(signal, watchedSec, durationSec))
    }

    // ------------------------------------------------------------------
    // Affinity scoring
    // ------------------------------------------------------------------

    /** Learned affinity of a content item, capped at 1. */
    fun affinity(text: String): Double {
        val snap = normalized()
        if (snap.isEmpty()) return 0.0
        var score = 0.0
        for (t in topicsOf(text)) score += snap[t] ?: 0.0
        return score.coerceAtMost(1.0)
    }

    /**
     * Re-order [items] (already ranked) by blending their normalised rank
     * position with learned affinity. The blend factor grows linearly with
     * events up to 0.35 after 20 events, so the model is conservative early on.
     */
    fun rerank(items: List<AResult>): List<AResult> {
        // With no learned weights the list is returned unchanged.
        if (items.isEmpty() || weights.isEmpty()) return items
        // The blend factor is 0.35 × min(events / 20, 1). Example: 10 events gives 0.175.
        val w = 0.35 * (events.toDouble() / 20.0).let { c -> c.coerceAtMost(1.0) }
        return items
                .mapIndexed { idx, item ->
                    val base = 1.0 - idx.toDouble() / items.size
                    val aff = affinity("${item.title} ${item.snippet}")
                    val score = (1.0 - w) * base + w * aff
                    // The sort is stable, so items with equal scores keep their incoming order.
                    score to (idx to item)
                }
                .sortedByDescending { it.first }
                .map { it.second.second }
    }

    // ------------------------------------------------------------------
    // Persistence helpers
    // ------------------------------------------------------------------

    fun toJson(): String {
        val obj = JSONObject()
        for ((k, v) in normalized()) obj.put(k, v)
        // The blob stores normalised weights under "w" and the event count under "n", the same
        // keys fromJson reads.
        return JSONObject().put("w", obj).put("n", events).toString()
    }

    fun reset() {
        weights.clear()
        events = 0
    }

    // ------------------------------------------------------------------
    // Topic table and helpers
    // ------------------------------------------------------------------

    companion object {

        const val ALPHA = 0.12
        private const val MIN_WEIGHT = 0.005

        /** Topic → surface keywords/phrases. */
        val TOPICS: Map<String, List<String>> = linkedMapOf(
                "dance" to listOf("dance", "dancing", "choreography", "tutorial dance", "nach", "নাচ", "डांस"),
                "cooking" to listOf("cooking", "recipe", "recipes", "food", "kitchen", "chef", "baking", "রান্না", "रेसिपी"),
                "travel" to listOf("travel", "trip", "vlog", "tour", "beach", "mountain", "hotel", "ভ্রমণ", "यात्रा"),
                "music" to listOf("music", "song", "songs", "cover", "singing", "guitar", "piano", "lyrics", "গান", "गाना"),
                "comedy" to listOf("comedy", "funny", "prank", "meme", "memes", "jokes", "standup", "হাসি", "कॉमेडी"),
                "sports" to listOf("cricket", "football", "soccer", "goal", "ipl", "nba", "tennis", "sports", "match", "খেলা"),
                "gaming" to listOf("gaming", "game", "gameplay", "minecraft", "pubg", "bgmi", "freefire", "fortnite", "gta"),
                "tech" to listOf("tech", "phone", "iphone", "android", "gadget", "unboxing", "laptop", "ai", "review", "coding"),
                "education" to listOf("learn", "education", "science", "facts", "history", "math", "explained", "study", "tips"),
                "fitness" to listOf("fitness", "workout", "gym", "yoga", "exercise", "running"),
                "fashion" to listOf("fashion", "outfit", "style", "makeup", "beauty", "skincare", "saree", "hair"),
                "animals" to listOf("cat", "cats", "dog", "dogs", "puppy", "animals", "pet", "pets", "wildlife"),
                "film" to listOf("movie", "movies", "film", "trailer", "scene", "series", "anime", "cartoon"),
                "cars" to listOf("car", "cars", "bike", "motorcycle", "drive", "racing", "supercar"),
                "art" to listOf("art", "drawing", "painting", "craft", "diy", "design", "sketch"),
                "nature" to listOf("nature", "rain", "sunset", "ocean", "forest", "relaxing", "asmr")
        )

        /** Rehydrate from the persisted blob. Never throws — corrupt data → empty model. */
        fun fromJson(s: String?): InterestModel {
            if (s.isNullOrBlank()) return InterestModel()
            return try {
                val o = JSONObject(s)
                val m = o.optJSONObject("w") ?: JSONObject()
                val map = HashMap<String, Double>()
                val it = m.keys()
                while (it.hasNext()) {
                    val k = it.next()
                    // Keys outside TOPICS are dropped and negative weights are clamped to 0.
                    if (k in TOPICS) map[k] = m.optDouble(k, 0.0).coerceAtLeast(0.0)
                }
                InterestModel(map, o.optInt("n", 0))
            } catch (_: Exception) {
                InterestModel()
            }
        }

        /** Match a free-text string to the topic set (whole-word). */
        fun topicsOf(text: String): Set<String> {
            val low = text.lowercase(Locale.ROOT)
            // Each run of characters other than letters, combining marks, digits and '#' becomes one space, and the
            // text is padded at both ends so that edge words match. Example: "Dance-Tutorial!"
            // becomes " dance tutorial ", which also matches the phrase "tutorial dance" only in
            // that word order.
            val clean = " " + low.replace(Regex("[^\\p{L}\\p{M}\\p{N}#]+"), " ") + " "
            val out = LinkedHashMap<String, List<String>>()
            for ((topic, words) in TOPICS) {
                for (w in words) {
                    // Whole-word match (spaces either side); "#hashtag" embedded also counts
                    val wq = " ${w.lowercase(Locale.ROOT)} "
                    // A '#' is kept by the cleanup, so " dance " misses "#dance". This form
                    // catches it, including a tag glued to a preceding word.
                    val wHash = "#${w.lowercase(Locale.ROOT)} "
                    if (clean.contains(wq) || clean.contains(wHash)) {
                        // Only the keys are returned, and the first matching keyword ends the scan
                        // for that topic.
                        out[topic] = TOPICS[topic]!!
                        break
                    }
                }
            }
            return out.keys
        }

        /** Strength [−1..1] for each signal, optionally weighted by dwell fraction. */
        fun strength(signal: Signal, watchedSec: Double = 0.0, durationSec: Double = 0.0): Double =
                when (signal) {
                    Signal.WATCH -> {
                        // If the duration is zero or negative, 30 s is assumed. The fraction is
                        // clamped to 0..1.
                        val frac = (watchedSec / (if (durationSec > 0) durationSec else 30.0)).coerceIn(0.0, 1.0)
                        // Under 2 s watched counts as a skip-like −0.3. A fraction below 0.25
                        // gives 0.1, and otherwise the result is 0.325..0.7. Example: 15 s of 30
                        // gives 0.45.
                        if (watchedSec < 2.0) -0.3 else (0.2 + frac * 0.5).let { if (frac < 0.25) 0.1 else it }
                    }
                    Signal.COMPLETE -> 0.7
                    Signal.REPLAY, Signal.SHARE -> 0.9
                    Signal.SKIP -> -0.5
                    Signal.LIKE, Signal.SAVE, Signal.FOLLOW -> 1.0
                    Signal.QUERY -> 0.4
                }
    }
}
