/*
 * Fetches one page of Arbeitnow's job board and keeps only the jobs that match the query text. The
 * page is fetched through SHttp, and the JSON "data" array is filtered by JobText.matchesQuery on
 * the title, company, tags and location. Each remaining job is passed to jobResult, with extras
 * built by JobText.extras.
 */
package com.norletia.pro.search.engine

import org.json.JSONArray
import org.json.JSONObject

/** Arbeitnow's public job board. */
class ArbeitnowJobsProvider : SearchProvider {
    override val id = "arbeitnow"
    override val name = "Arbeitnow"
    override val group = "jobs"
    override val kinds = setOf(ResultKind.JOB)
    override val pageSize = 1
    override val maxPages = 4

    override fun search(q: ProviderQuery, keys: ProviderKeys): List<AResult> {
        // The query's page is zero-based and the API's is one-based, so page 0 requests page=1. A
        // null response gives an empty list.
        val text = SHttp.get("https://www.arbeitnow.com/api/job-board-api?page=${q.page + 1}", timeoutMs = 12000) ?: return emptyList()
        // The request carries no search text, so matching happens here on the client, with the
        // tags joined by spaces.
        return (JSONObject(text).optJSONArray("data") ?: JSONArray()).objs()
            .filter { JobText.matchesQuery(q.text, it.optString("title"), it.optString("company_name"), it.optJSONArray("tags").strings().joinToString(" "), it.optString("location")) }
            .map {
                val loc = it.optString("location")
                // created_at is multiplied by 1000 before use, and a missing value becomes 0. Tags
                // are joined with ", " for the extras.
                jobResult(this,
                    "Arbeitnow", it.optString("title"), it.optString("url"), it.optString("description"),
                    it.optLong("created_at") * 1000,
                    JobText.extras(it.optString("company_name"), loc, it.optJSONArray("job_types").strings(),
                        it.optJSONArray("tags").strings().joinToString(", "), remote = it.optBoolean("remote"),
                        description = it.optString("description"))
                )
            }
    }
}
