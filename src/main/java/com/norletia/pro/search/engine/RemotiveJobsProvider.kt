/*
 * Fetches up to 100 remote job listings from the Remotive API, on the first page only. Generic job
 * words are filtered out of the query before it is sent. Each listing maps to a job result with
 * company, location, type, salary and logo extras, always marked remote.
 */
package com.norletia.pro.search.engine

import org.json.JSONArray
import org.json.JSONObject

class RemotiveJobsProvider : SearchProvider {
    override val id = "remotive"
    override val name = "Remotive (remote jobs)"
    override val group = "jobs"
    override val kinds = setOf(ResultKind.JOB)
    override val pageSize = 100
    override val maxPages = 1

    override fun search(q: ProviderQuery, keys: ProviderKeys): List<AResult> {
        if (q.page > 0) return emptyList()
        // Terms equal to job, jobs, remote, vacancy or hiring are dropped, so a query of remote
        // python jobs sends only python. If nothing remains, the search parameter is left off.
        val text = IntentDetector.terms(q.text)
            .filterNot { it in setOf("job", "jobs", "remote", "vacancy", "hiring") }
            .joinToString(" ")
        val url = "https://remotive.com/api/remote-jobs?limit=100" +
            if (text.isNotBlank()) "&search=${SHttp.enc(text)}" else ""
        val body = SHttp.get(url, timeoutMs = 12000) ?: return emptyList()
        return (JSONObject(body).optJSONArray("jobs") ?: JSONArray()).objs().map { o ->
            val published = o.optString("publication_date").let {
                // A 19-character timestamp has seconds but no zone, so Z is appended to mark it as
                // UTC before parsing.
                if (it.length == 19) "${it}Z" else it
            }
            jobResult(
                p = this,
                source = "Remotive",
                title = o.optString("title"),
                url = o.optString("url"),
                snippet = o.optString("description"),
                posted = parseIsoDate(published),
                extra = JobText.extras(
                    company = o.optString("company_name"),
                    location = o.optString("candidate_required_location").ifBlank { "Remote" },
                    types = listOf(o.optString("job_type")),
                    category = o.optString("category"),
                    salary = o.optString("salary"),
                    remote = true,
                    description = o.optString("description"),
                    logo = o.optString("company_logo")
                )
            )
        }
    }
}
