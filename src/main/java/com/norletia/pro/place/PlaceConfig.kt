package com.norletia.pro.place

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Удалённый конфиг карточек карты.
 *
 * Формат { "cards": [ {title, body, url, phone, countries:["BR"], regions:["RJ"]} ] }.
 * Фильтры: пустой массив/null/отсутствие = «без ограничений», иначе совпадение без учёта регистра.
 * url — ТОЛЬКО https (иначе пустая строка); body/title режутся длиной.
 */
object PlaceConfig {
    data class Card(
        val title: String,
        val body: String,
        val url: String,
        val phone: String
    )

    /** Парсер без сети. */
    fun parse(json: String?, cc: String, region: String): List<Card> {
        val o = try { JSONObject(json ?: return emptyList()) } catch (e: Throwable) { return emptyList() }
        val arr = o.optJSONArray("cards") ?: return emptyList()
        val out = ArrayList<Card>()
        val n = minOf(arr.length(), 50) // дёшево режем раздутые конфиги
        for (i in 0 until n) {
            // Entries that are not objects are skipped but still count toward the 50-entry cap.
            val c = arr.opt(i) as? JSONObject ?: continue
            val title = (c.opt("title") as? String)?.trim().orEmpty().take(120)
            val body = (c.opt("body") as? String)?.trim().orEmpty().take(2000)
            // A card needs a title or a body after trimming. Otherwise it is skipped before any
            // filter runs.
            if (title.isEmpty() && body.isEmpty()) continue
            if (!matches(c.opt("countries"), cc)) continue
            if (!matches(c.opt("regions"), region)) continue
            val href = (c.opt("url") as? String) ?: ""
            val link = href.takeIf { it.startsWith("https://") } ?: ""
            // The 20-character limit applies to the cleaned number, not the raw string.
            val ph = PlaceIntents.cleanNumber((c.opt("phone") as? String) ?: "").take(20)
            out.add(Card(title, body, link, ph))
        }
        return out
    }

    private fun matches(filter: Any?, value: String): Boolean {
        // JSONObject.NULL is an explicit JSON null, treated like an absent key.
        if (filter == null || filter == JSONObject.NULL) return true
        val arr = filter as? JSONArray ?: return false // битый фильтр → карточка не показывается
        if (arr.length() == 0) return true
        for (i in 0 until arr.length()) {
            // Non-string entries are ignored, so an array holding only such entries matches
            // nothing.
            val s = arr.opt(i) as? String ?: continue
            if (s.equals(value, ignoreCase = true)) return true
        }
        return false
    }

    /** Сетевая обвязка: кэш + парсер. Любой сбой/нет URL → пусто (фича тихо скрыта). */
    suspend fun cards(ctx: Context, cc: String, region: String): List<Card> = withContext(Dispatchers.IO) {
        val url = ""
        if (!url.startsWith("https://")) return@withContext emptyList()
        try {
            parse(PlaceNet.cached(ctx, "cfg", url).body, cc, region)
        } catch (e: Throwable) {
            emptyList()
        }
    }
}
