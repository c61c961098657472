/*
 * Queries the Jobicy remote-jobs API once per search and maps each entry of its "jobs" array into
 * a job result, with metadata built by JobText.extras. The query's terms, minus generic job words,
 * are sent as a single tag parameter. An empty tag requests the unfiltered list.
 */
package com.norletia.pro.search.engine

import java.io.IOException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Jobicy remote-jobs API. */
class JobicyJobsProvider : SearchProvider {
    override val id = "jobicy"
    override val name = "Jobicy (remote jobs)"
    override val kinds = setOf(ResultKind.JOB)
    override val group = "jobs"
    override val pageSize = 50
    override val maxPages = 1

    @Throws(ProviderHttpException::class, IOException::class, InterruptedException::class, JSONException::class)
    override fun search(q: ProviderQuery, keys: ProviderKeys): List<AResult> {
        // Only page 0 fetches, in line with maxPages = 1; later pages return an empty list.
        if (q.page > 0) return emptyList()
        val terms = IntentDetector.terms(q.text).filterNot { it in setOf("job", "jobs", "remote", "vacancy", "hiring") }
        val tag = terms.joinToString(" ")
        val url = "https://jobicy.com/api/v2/remote-jobs?count=50" +
            if (tag.isNotBlank()) "&tag=" + SHttp.enc(tag) else ""
        // A null body yields no results instead of an exception.
        val body = SHttp.get(url, timeoutMs = 12000) ?: return emptyList()
        val root = JSONObject(body)
        val arr = root.optJSONArray("jobs") ?: JSONArray()
        return arr.objs().map { o ->
            val salMin = o.optString("annualSalaryMin")
            val salMax = o.optString("annualSalaryMax")
            // Blank or literal "null" bounds are dropped, and the currency is appended only when a
            // bound remains, e.g. 60000, 80000 and USD give "60000–80000 USD".
            val salary = listOf(salMin, salMax).filter { it.isNotBlank() && it != "null" }
                .joinToString("–").let { if (it.isNotBlank()) "$it ${o.optString("salaryCurrency")}" else "" }
            jobResult(
                this, "Jobicy", o.optString("jobTitle"), o.optString("url"),
                o.optString("jobExcerpt"), parseIsoDate(o.optString("pubDate")),
                JobText.extras(
                    company = o.optString("companyName"),
                    location = o.optString("jobGeo").ifBlank { "Remote" },
                    types = o.optJSONArray("jobType").strings().ifEmpty {
                        // Falls back to the plain string form of jobType when the array form gives
                        // no entries.
                        listOf(o.optString("jobType"))
                    },
                    category = o.optJSONArray("jobIndustry").strings().joinToString(", ")
                        .ifBlank { o.optString("jobIndustry") },
                    salary = salary, remote = true,
                    description = o.optString("jobDescription"),
                    logo = o.optString("companyLogo"),
                ),
            )
        }
    }
}
