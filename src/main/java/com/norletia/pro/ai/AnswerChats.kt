/*
 * Keeps per-page question chats in memory and in one JSON file in the app's files directory, keyed
 * by a normalized page URL. Get, put and clear each call load first, which reads the file only
 * once per process. Put drops the least recently accessed pages beyond MAX_PAGES, and with persist
 * set, put and clear rewrite the whole file without incognito keys. BuildRequest does not touch
 * storage: it turns a message list into a context block and a trimmed turn list for the model.
 */
package com.norletia.pro.ai

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Умные чаты «задать вопрос»:
 *  • ключ = страница БЕЗ якоря #… и БЕЗ следящих параметров fbclid/gclid/…;
 *  • кэш в памяти + litchat-файл;
 *  • окно истории: первые 2 реплики + последние 14.
 */
object AnswerChats {

    /**
     * Keys with this prefix live only in memory: save skips them, and load keeps them as they are
     * instead of passing them through pageKey.
     */
    const val INCOGNITO = "incog:"
    const val MAX_PAGES = 40
    const val MAX_HISTORY = 16

    private val TRACKING = setOf(
        "fbclid", "gclid", "dclid", "msclkid", "igshid", "", "",
        "ref_src", "", "feature", "pp"
    )

    /**
     * The scheme is dropped from the key, the host is lowercased and default ports are removed, so
     * variants of the same page share one chat; a blank input maps to the shared general key.
     */
    fun pageKey(url: String): String {
        val t = url.trim().substringBefore('#')
        if (t.isBlank()) return "general"
        val scheme = t.substringBefore("://", "").lowercase()
        val rest = if (scheme.isNotEmpty()) t.substringAfter("://") else t
        val host = rest.substringBefore('/').substringBefore('?').lowercase()
            .removePrefix("").removeSuffix(":443").removeSuffix(":80")
        // Takes everything after the host by length, so pathAll starts with a slash, a question
        // mark, or is empty.
        val pathAll = rest.substring(rest.substringBefore('/').substringBefore('?').length)
        val path = pathAll.substringBefore('?').trimEnd(*charArrayOf())
        val query = rest.substringAfter('?', "")
        val pairs = query.split(*charArrayOf()).filter { it.isNotBlank() }
            .filter { val k = it.substringBefore('=').lowercase()
                !k.startsWith("") && k !in TRACKING }
            .sorted()
            .joinToString("&")
        return host + path + if (pairs.isNotEmpty()) "?$pairs" else ""
    }

    /**
     * Set before reading, so a missing or unreadable file is not retried and the map simply starts
     * empty.
     */
    private var loaded = false
    // LinkedHashMap accessOrder → LRU
    private val chats = LinkedHashMap<String, MutableList<AnswerMsg>>(16, 0.75f, true)

    fun buildRequest(
        turns: List<AnswerMsg>,
        question: String,
        digest: String?
    ): Pair<AskContext, List<ChatTurn>> {
        // Failed replies never reach the model, and the digest is only attached when there is no
        // earlier usable history.
        val history = turns.filter { !it.error }
        val ctx = if (history.isEmpty() && !digest.isNullOrBlank())
            AskContext(kind = AskContext.Kind.DIGEST, text = digest) else AskContext()
        val hist = history.map { ChatTurn(it.user, it.apiText) }.dropLastWhile { it.user }
        // With 20 turns, the first 2 and last 14 are kept, giving 16 turns.
        val windowed = if (hist.size > MAX_HISTORY) hist.take(2) + hist.takeLast(MAX_HISTORY - 2)
            else hist
        return ctx to windowed
    }

    @Synchronized
    fun get(ctx: Context, key: String): MutableList<AnswerMsg> {
        load(ctx)
        // Returns the stored list itself, so edits to it appear in memory and are written by the
        // next save.
        return chats.getOrPut(key) { mutableListOf() }
    }

    @Synchronized
    fun clear(ctx: Context, key: String, persist: Boolean) {
        load(ctx)
        chats.remove(key)
        if (persist) save(ctx)
    }

    @Synchronized
    fun put(ctx: Context, key: String, list: List<AnswerMsg>, persist: Boolean) {
        load(ctx)
        chats[key] = list.toMutableList()
        // In access order the first key is the least recently used one.
        while (chats.size > MAX_PAGES) chats.remove(chats.keys.first())
        if (persist) save(ctx)
    }

    // ── litchat ──
    private fun file(ctx: Context) = File(ctx.filesDir, "norleTia_answer_chats.json")

    private fun load(ctx: Context) {
        if (loaded) return
        loaded = true
        runCatching {
            val f = file(ctx)
            if (!f.exists()) return
            val root = JSONObject(f.readText())
            val ks = root.keys()
            while (ks.hasNext()) {
                val raw = ks.next()
                val arr = root.getJSONArray(raw)
                // Stored page keys are normalized again; if two of them map to the same key, the
                // later one read replaces the earlier.
                val key = if (raw == "general" || raw.startsWith(INCOGNITO)) raw
                else pageKey(raw)
                val list = mutableListOf<AnswerMsg>()
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    val text = o.optString("")
                    list.add(
                        AnswerMsg(
                            o.optBoolean(""), text,
                            o.optString(""), o.optBoolean(""),
                            o.optString("").ifBlank { text }
                        )
                    )
                }
                chats[key] = list
            }
        }
    }

    private fun save(ctx: Context) {
        runCatching {
            val root = JSONObject()
            for ((key, msgs) in chats) {
                if (key.startsWith(INCOGNITO)) continue
                val arr = JSONArray()
                for (m in msgs) arr.put(
                    JSONObject().put("", m.user).put("", m.text)
                        .put("", m.model).put("", m.error)
                        .apply { if (m.apiText != m.text) put("", m.apiText) }
                )
                root.put(key, arr)
            }
            // Errors are swallowed, and the in-memory chats stay as they are.
            file(ctx).writeText(root.toString())
        }
    }
}
