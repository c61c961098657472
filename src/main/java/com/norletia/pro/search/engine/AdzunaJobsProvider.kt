package com.norletia.pro.search.engine

import org.json.JSONArray
import org.json.JSONObject

/** Adzuna jobs search; needs a free app_id + app_key (developer.adzuna.com), searched per country. */
class AdzunaJobsProvider : SearchProvider {
    override val id = "adzuna"; override val name = "Adzuna Jobs API"
    override val group = "jobs"
    override val kinds = setOf(ResultKind.JOB)
    override val pageSize = 50
    override val maxPages = 10   // ~500 jobs per search
    override val keyFields = listOf("App ID", "App key")
    override val keyHelp = "Free app_id + app_key from developer.adzuna.com."
    // Country codes Adzuna's API serves. A source's country filter may be a
    // domain code ("uk") rather than the ISO code ("gb"); "uk" is mapped to "gb"
    // and anything else unsupported falls back to "in".
    private val supported = setOf("at","au","be","br","ca","ch","de","es","fr","gb",
        "in","it","mx","nl","nz","pl","sg","us","za")

    override fun search(q: ProviderQuery, keys: ProviderKeys): List<AResult> {
        val raw = q.filters.firstOrNull { it.startsWith("country:") }?.removePrefix("country:")
        // A country filter overrides q.country; lowercasing lets "GB" match the supported set.
        val requested = (raw?.let { JobFilters.isoFor(it) } ?: q.country).lowercase()
        // "uk" must be mapped before the supported check, or it would fall through to "in".
        val country = when (requested) { "uk" -> "gb"; else -> requested }.takeIf { it in supported } ?: "in"
        // q.page is zero-based but Adzuna's page path is one-based, so page 0 requests /search/1.
        val url = "https://api.adzuna.com/v1/api/jobs/${country}/search/${q.page + 1}" +
            "?app_id=${SHttp.enc(keys.get(id, "App ID"))}&app_key=${SHttp.enc(keys.get(id, "App key"))}" +
            "&results_per_page=${pageSize}&what=${SHttp.enc(q.text)}&sort_by=date&content-type=application/json"
        // A failed request yields no results rather than an error.
        val res = SHttp.get(url, timeoutMs = 12000) ?: return emptyList()
        return (JSONObject(res).optJSONArray("results") ?: JSONArray()).objs().map { o ->
            val salMin = o.optDouble("salary_min", 0.0).takeIf { it > 0 }
            val salMax = o.optDouble("salary_max", 0.0).takeIf { it > 0 }
            // Adzuna reports the job type in contract_time/contract_type.
            val jobType = listOfNotNull(o.optString("contract_time").takeIf { it.isNotBlank() },
                o.optString("contract_type").takeIf { it.isNotBlank() })
            jobResult(this, "Adzuna",
                o.optString("title"), o.optString("redirect_url"), o.optString("description"),
                parseIsoDate(o.optString("created")),
                JobText.extras(
                    company = o.optJSONObject("company")?.optString("display_name") ?: "",
                    location = o.optJSONObject("location")?.optString("display_name") ?: "",
                    types = jobType,
                    category = o.optJSONObject("category")?.optString("label") ?: "",
                    salary = if (salMin != null || salMax != null)
                        listOfNotNull(salMin, salMax).joinToString("–") { "%,.0f".format(it) } else "",
                    description = o.optString("description")))
        }
    }
}
