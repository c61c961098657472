/*
 * Parses a JSON batch of [id, text] items with a target lang, translates all the texts in one call
 * while holding model.trGate, and publishes a JSON result with the translated count on the main
 * thread. Malformed input returns silently, while rate limiting and other failures show their own
 * messages instead.
 */
package com.norletia.pro.browser

import com.norletia.pro.translate.FullPageTranslate

/**
 * Translates a tab's text batch and publishes the result for [tabId] on the main thread.
 */
internal class TranslateBatchJob(
    private val json: String,
    private val model: BrowserViewModel,
    private val tabId: String,
) {
    suspend operator fun invoke() {
        val tin = try { org.json.JSONObject(json) } catch (_: Exception) { return }
        val lang = tin.optString("lang"); if (lang.isBlank()) return
        val total = tin.optInt("total")
        val arr = tin.optJSONArray("items") ?: return
        val pairs = ArrayList<Pair<Any, String>>(arr.length())
        for (i in 0 until arr.length()) { val p = arr.optJSONArray(i) ?: continue; pairs.add(p.get(0) to p.optString(1)) }
        if (pairs.isEmpty()) return
        val translated = try {
            model.trGate.acquire()
            // Release sits in finally, so the gate is freed even when translate throws.
            val r = try { FullPageTranslate.translate(pairs.map { it.second }, lang) } finally { model.trGate.release() }
            r
        } catch (_: FullPageTranslate.RateLimited) {
            kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) { showRateLimited(model, tabId) }
            return
        } catch (e: Exception) {
            kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) { showTranslateError(model, tabId) }
            return
        }
        val out = org.json.JSONArray().apply {
            // Results match by index: for items [[3,"Hi"],[7,"Bye"]] and a result ["Hallo", null],
            // out becomes [[3,"Hallo"],[7,null]] and done is 1.
            pairs.forEachIndexed { i, p -> put(org.json.JSONArray().put(p.first).put(translated[i] ?: org.json.JSONObject.NULL)) }
        }
        val json = org.json.JSONObject().put("lang", lang).put("items", out).toString()
        val done = translated.count { it != null }
        kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) { publishTranslateBatch(model, tabId, json, done, total, lang) }
    }
}
