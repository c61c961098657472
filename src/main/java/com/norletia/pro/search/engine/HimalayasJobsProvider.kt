/*
 * Searches Himalayas for remote jobs and turns each listing into a job result through jobResult,
 * with JobText.extras packing the company, location, salary and other details. An empty list comes
 * back when the request yields no body.
 */
package com.norletia.pro.search.engine

import org.json.JSONArray
import org.json.JSONObject

class HimalayasJobsProvider : SearchProvider {
    override val id = "himalayas"; override val name = "Himalayas (remote jobs)"; override val group = "jobs"
    override val kinds = setOf(ResultKind.JOB)
    override val pageSize = 20; override val maxPages = 5

    override fun search(q: ProviderQuery, keys: ProviderKeys): List<AResult> {
        // Strip domain noise ("remote", "job", "vacancy" …) from the query.
        val stop = setOf("job", "jobs", "remote", "vacancy", "hiring")
        // IntentDetector.terms already lowercases the text and drops short tokens and its own stop
        // words, so this filter only removes the job-specific words. If nothing is left, the raw
        // query text is sent instead.
        val core = IntentDetector.terms(q.text).filterNot { it in stop }.joinToString(" ")
        // The request page is q.page + 1, so a q.page of 0 asks for page 1.
        val body = SHttp.get("https://himalayas.app/jobs/api/search?q=${SHttp.enc(core.ifBlank { q.text })}&page=${q.page + 1}", timeoutMs = 12_000) ?: return emptyList()
        val jobs = (JSONObject(body).optJSONArray("jobs") ?: JSONArray()).objs()
        return jobs.map { job ->
            val restrictions = job.optJSONArray("locationRestrictions").strings()
            // Through optString a JSON null reads back as the text "null", so that text is
            // discarded along with blanks.
            val minSal = job.optString("minSalary").ifBlank { null }?.takeIf { it != "null" }
            val maxSal = job.optString("maxSalary").ifBlank { null }?.takeIf { it != "null" }
            // Location lists up to six restrictions and counts the rest, so eight restrictions
            // give six names and then " +2". Salary joins the bounds that are known, so a minimum
            // of 40000 with no maximum gives "40000 ", then the currency, "/" and the period.
            jobResult(this, "Himalayas", job.optString("title"),
                job.optString("applicationLink").ifBlank { job.optString("guid") },
                job.optString("excerpt"), job.optLong("pubDate") * 1000,
                JobText.extras(company = job.optString("companyName"),
                    location = if (restrictions.isEmpty()) "Remote (worldwide)" else "Remote · " + restrictions.take(6).joinToString(", ") + (if (restrictions.size > 6) " +${restrictions.size - 6}" else ""),
                    types = listOf(job.optString("employmentType")),
                    category = job.optJSONArray("parentCategories").strings().joinToString(", "),
                    salary = if (minSal == null && maxSal == null) "" else listOfNotNull(minSal, maxSal).joinToString("–") + " " + job.optString("currency") + "/" + job.optString("salaryPeriod"),
                    remote = true,
                    deadline = job.optLong("expiryDate") * 1000, description = job.optString("description"), logo = job.optString("companyLogo")))
        }
    }
}
