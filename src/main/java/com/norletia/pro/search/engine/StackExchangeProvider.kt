/*
 * Searches Stack Overflow through the Stack Exchange search/advanced API, ordered by relevance.
 * Each returned item becomes a CODE result with a vote, answer and activity summary.
 */
package com.norletia.pro.search.engine

import java.io.IOException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Stack Exchange (Stack Overflow) search. Code Q&A, errors, snippets,
 * how-tos.
 */
class StackExchangeProvider : SearchProvider {

    override val id = "stackoverflow"
    override val name = "Stack Overflow"
    override val group = "code"
    override val kinds = setOf(ResultKind.FORUM, ResultKind.CODE)
    override val pageSize = 50
    override val maxPages = 3

    @Throws(ProviderHttpException::class, IOException::class, InterruptedException::class, JSONException::class)
    override fun search(q: ProviderQuery, keys: ProviderKeys): List<AResult> {
        // The API counts pages from 1, while q.page starts at 0, which is why one is added.
        val url = "https://api.stackexchange.com/2.3/search/advanced" +
            "?order=desc&sort=relevance&q=" + SHttp.enc(q.text) +
            "&site=stackoverflow&pagesize=" + pageSize + "&page=" + (q.page + 1)
        // A null body yields no results rather than an error.
        val body = SHttp.get(url) ?: return emptyList()
        val items = JSONObject(body).optJSONArray("items") ?: JSONArray()
        return items.objects().map { o ->
            val title = stripHtml(o.optString("title"))
            val score = o.optInt("score")
            // last_activity_date is in epoch seconds, so it is multiplied by 1000 for
            // milliseconds. The engagement value is capped only above: a score of 100 gives 0.5,
            // 400 gives 1.0, and −10 gives −0.05.
            AResult("Stack Overflow", "Q&A", title, o.optString("link"),
                "$score votes · ${o.optInt("answer_count")} answers" +
                    if (o.optBoolean("is_answered")) " · answered" else "",
                date = o.optLong("last_activity_date") * 1000,
                kind = ResultKind.CODE,
                engagementScore = (score / 200.0).coerceAtMost(1.0),
                providerId = id)
        }
    }
}
