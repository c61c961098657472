/*
 * Fetches Job Bank postings from its RSS search feed and turns each entry into a job result,
 * serving only the first page. The query is cut down to its meaningful terms before it is sent.
 * Regular expressions, not an XML parser, read each entry's title, link, summary and update time.
 * Labelled fields inside the summary HTML then supply employer, location and salary for
 * JobText.extras and jobResult.
 */
package com.norletia.pro.search.engine

/**
 * The Government of Canada's Job Bank, read through its RSS feed.
 */
class JobBankCanadaProvider : SearchProvider {
    override val id = "jobbank_ca"
    override val name = "Job Bank (Government of Canada)"
    override val group = "jobs"
    override val kinds = setOf(ResultKind.JOB)
    override val pageSize = 25
    override val maxPages = 1

    override fun search(q: ProviderQuery, keys: ProviderKeys): List<AResult> {
        // Later pages are always empty, which matches maxPages = 1.
        if (q.page > 0) return emptyList()
        // Generic words are dropped, and if nothing remains (for example "jobs canada") the raw
        // text is sent instead.
        val term = IntentDetector.terms(q.text)
            .filterNot { it in setOf("job", "jobs", "vacancy", "hiring", "canada") }
            .joinToString(" ").ifBlank { q.text }
        // The request uses a 12000 ms timeout, and a null body gives no results.
        val body = SHttp.get("https://www.jobbank.gc.ca/jobsearch/feed/jobSearchRSSfeed?fsrc=16&sort=D&searchstring=${SHttp.enc(term)}",
            timeoutMs = 12000) ?: return emptyList()
        val entries = Regex("(?is)<entry>(.*?)</entry>").findAll(body)
        return entries.mapNotNull { m ->
            val block = m.groupValues[1]
            // A CDATA wrapper is optional, and the lazy match stops at the first closing tag.
            val title = Regex("(?is)<title\\b[^>]*>(?:<!\\[CDATA\\[)?(.*?)(?:]]>)?</title>").find(block)?.groupValues?.getOrNull(1)?.trim() ?: ""
            // An entry with no href is skipped because a result needs a link.
            val link = Regex("href=\"([^\"]+)\"").find(block)?.groupValues?.getOrNull(1) ?: return@mapNotNull null
            val summary = Regex("(?is)<summary\\b[^>]*>(?:<!\\[CDATA\\[)?(.*?)(?:]]>)?</summary>").find(block)?.groupValues?.getOrNull(1)?.trim().orEmpty()
            val updated = Regex("(?is)<updated\\b[^>]*>(?:<!\\[CDATA\\[)?(.*?)(?:]]>)?</updated>").find(block)?.groupValues?.getOrNull(1)?.trim().orEmpty()
            // Each value is the text after its label up to the next "<br" in the raw summary, and
            // a missing label gives "".
            val location = Regex("(?is)Location:</strong>\\s*(.*?)<br").find(summary)?.groupValues?.getOrNull(1)?.let(::stripHtml).orEmpty()
            val employer = Regex("(?is)Employer:</strong>\\s*(.*?)<br").find(summary)?.groupValues?.getOrNull(1)?.let(::stripHtml).orEmpty()
            val salary = Regex("(?is)Salary:</strong>\\s*(.*?)<br").find(summary)?.groupValues?.getOrNull(1)?.let(::stripHtml).orEmpty()
            // An empty location turns ", Canada" into "Canada" after the trim. Summary line breaks
            // become " · " separators before the HTML is stripped.
            jobResult(this, "Job Bank Canada", title.replaceFirstChar { it.uppercase() }, link,
                stripHtml(summary.replace("<br />", " · ")), parseIsoDate(updated),
                JobText.extras(employer, "$location, Canada".trim(',', ' '), emptyList(), "", salary, govt = JobText.looksGovt(employer, "")))
        }.toList()
    }
}
