/*
 * Fetches one page of US federal job listings from the USAJOBS search API and turns each matched
 * item into a job result. The two stored key fields become request headers: the e-mail goes in
 * User-Agent and the API key in Authorization-Key. Listings come back newest first, and a failed
 * request gives an empty list.
 */
package com.norletia.pro.search.engine

import org.json.JSONArray
import org.json.JSONObject

// ── USAJOBS — US federal government jobs. Requires an API key.
class UsaJobsProvider : SearchProvider {
    override val id = "usajobs"
    override val name = "USAJOBS (US federal govt)"
    override val group = "jobs"
    override val kinds = setOf(ResultKind.JOB)
    override val pageSize = 100
    override val maxPages = 5
    override val keyFields = listOf("API key", "Registered e-mail")
    override val keyHelp = "Request a key at developer.usajobs.gov (the e-mail is sent as User-Agent, as USAJOBS requires)."
    override fun search(q: ProviderQuery, keys: ProviderKeys): List<AResult> {
        // ProviderQuery pages start at zero but the API's Page starts at one, so query page 0 asks
        // for Page=1.
        val url = "https://data.usajobs.gov/api/search?Keyword=${SHttp.enc(q.text)}" +
            "&ResultsPerPage=$pageSize&Page=${q.page + 1}&SortField=opendate&SortDirection=desc"
        val json = SHttp.get(url, mapOf(
            "Host" to "data.usajobs.gov",
            "User-Agent" to keys.get(id, "Registered e-mail"),
            "Authorization-Key" to keys.get(id, "API key")
        ), 12000) ?: return emptyList()
        val items = JSONObject(json).optJSONObject("SearchResult")
            ?.optJSONArray("SearchResultItems") ?: JSONArray()
        // Items without a MatchedObjectDescriptor are dropped by mapNotNull rather than mapped to
        // blank results.
        return items.objs().mapNotNull { it.optJSONObject("MatchedObjectDescriptor") }.map { d ->
            val applyUrl = d.optString("PositionURI")
            val desc = d.optJSONObject("UserArea")?.optJSONObject("Details")
                ?.optString("JobSummary") ?: ""
            // Only the first remuneration entry feeds the salary text; with none, salary is empty.
            val rem = d.optJSONArray("PositionRemuneration")?.optJSONObject(0)
            // Both dates keep their first 19 characters (date and time to the second) and get "Z"
            // appended, so they are parsed as UTC.
            jobResult(this, "USAJOBS", d.optString("PositionTitle"), applyUrl, desc,
                parseIsoDate(d.optString("PublicationStartDate").take(19) + "Z"),
                JobText.extras(
                    company = d.optString("OrganizationName"),
                    location = d.optString("PositionLocationDisplay") + ", United States",
                    types = d.optJSONArray("PositionSchedule")
                        ?.let { a -> a.objs().map { it.optString("Name") } } ?: emptyList(),
                    category = d.optJSONArray("JobCategory")?.optJSONObject(0)?.optString("Name") ?: "",
                    salary = rem?.let { "${it.optString("MinimumRange")}–${it.optString("MaximumRange")} USD ${it.optString("Description")}" } ?: "",
                    govt = true,
                    deadline = parseIsoDate(d.optString("ApplicationCloseDate").take(19) + "Z"),
                    description = desc))
        }
    }
}
